/*
 * Stand-in for com.google.android.gms.ads.LoadAdError (the Google Mobile Ads API is not served
 * here): the error a load callback gets, e.g. AdRequest.ERROR_CODE_NO_FILL.
 */
package com.google.android.gms.ads;

public final class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
