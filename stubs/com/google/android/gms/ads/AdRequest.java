/*
 * Stand-in for com.google.android.gms.ads.AdRequest (the Google Mobile Ads API is not served
 * here), with only the members the app calls.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    /** The ad request succeeded, but no ad was returned. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
