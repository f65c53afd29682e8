/*
 * Stand-in for the QQ sign-in SDK (stubs/): the listener its login answers.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
