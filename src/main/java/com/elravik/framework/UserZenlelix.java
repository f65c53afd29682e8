package com.elravik.framework;

import android.content.Context;

import com.xd.xdsdk.XDCore;

import java.util.Hashtable;

/**
 * The user adapter that the framework creates: it inits the SDK through ZenlelixWrapper, logs in
 * through it, and hands every user result to the framework.
 */
public class UserZenlelix implements InterfaceUser {
    private final Context mContext;

    public UserZenlelix(Context context) {
        mContext = context;
    }

    /** Init success is reported as 0 and init failure as 1. */
    @Override
    public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
        ZenlelixWrapper.getInstance().initSDK(mContext, cpInfo, this, new ILoginCallback() {
            @Override
            public void onSuccessed(int code, String msg) {
                // Init's own code is dropped, so the framework sees only 0 or 1 here.
                actionResult(0, msg);
            }

            @Override
            public void onFailed(int code, String msg) {
                actionResult(1, msg);
            }
        });
    }

    @Override
    public void login() {
        ZenlelixWrapper.getInstance().userLogin(new ILoginCallback() {
            @Override
            public void onSuccessed(int code, String msg) {
                // Login results keep the SDK's own code, unlike init, which is mapped to 0 and 1.
                actionResult(code, msg);
            }

            @Override
            public void onFailed(int code, String msg) {
                actionResult(code, msg);
            }
        });
    }

    @Override
    public void logout() {
        // Logout goes to XDCore directly, not through ZenlelixWrapper.
        XDCore.getInstance().logout(mContext, 0);
    }

    @Override
    public boolean isLogined() {
        return ZenlelixWrapper.getInstance().isLogined();
    }

    @Override
    public String getUserID() {
        return ZenlelixWrapper.getInstance().getUserID();
    }

    /**
     * Init and login results both reach the framework through here.
     */
    public void actionResult(int code, String msg) {
        UserWrapper.onActionResult(this, code, msg);
    }
}
