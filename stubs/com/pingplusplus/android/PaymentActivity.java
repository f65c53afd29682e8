/*
 * Stand-in for the billing SDK's payment screen (stubs/). It reads the charge it was started with
 * and finishes at once with RESULT_OK and pay_result: "fail" (nothing is paid here), or "cancel"
 * when no charge came. Only a test's own call to answerForTest makes it answer otherwise.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {
    public static final String EXTRA_CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";

    private static String testAnswer;

    /** For tests: the next payment answers this pay_result instead of being refused. */
    public static void answerForTest(String payResult) {
        testAnswer = payResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String charge = getIntent().getStringExtra(EXTRA_CHARGE);
        Intent result = new Intent();
        if (testAnswer != null) {
            result.putExtra("pay_result", testAnswer);
            testAnswer = null;
        } else if (charge == null) {
            result.putExtra("pay_result", "cancel").putExtra("error_msg", "no charge");
        } else {
            result.putExtra("pay_result", "fail").putExtra("error_msg", "unpaid")
                    .putExtra("extra_msg", "the billing stand-in takes no payment");
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
