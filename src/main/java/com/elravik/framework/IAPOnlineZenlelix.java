package com.elravik.framework;

import android.content.Context;

import com.xd.xdsdk.XDCore;

import java.util.Hashtable;

/**
 * The pay adapter that the framework creates: it inits the SDK through ZenlelixWrapper, pays
 * through XDCore, and hands every pay result to the framework.
 */
public class IAPOnlineZenlelix implements InterfaceIAP {
    private final Context mContext;

    public IAPOnlineZenlelix(Context context) {
        mContext = context;
    }

    @Override
    public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
        // Init results are only logged here. The user adapter reports them, so reporting them from
        // both adapters would tell the framework twice.
        ZenlelixWrapper.getInstance().initSDK(mContext, cpInfo, this, new ILoginCallback() {
            @Override
            public void onSuccessed(int code, String msg) {
                PluginHelper.LogD("IAPOnlineZenlelix", msg);
            }

            @Override
            public void onFailed(int code, String msg) {
                PluginHelper.LogD("IAPOnlineZenlelix", msg);
            }
        });
    }

    @Override
    public void payForProduct(Hashtable<String, String> info) {
        XDCore.getInstance().payForProduct(mContext, info);
    }

    /**
     * Every pay result reaches the framework with its code and message unchanged.
     */
    public void payResult(int code, String msg) {
        IAPWrapper.onPayResult(this, code, msg);
    }
}
