package com.xd.xdsdk;

public interface OnResultListener {
    /**
     * Most results carry an empty message; failures carry the text to show.
     */
    public void onResult(Constants what, String msg);
}
