/*
 * Stand-in for com.google.android.gms.ads.FullScreenContentCallback (the Google Mobile Ads API is
 * not served here), with only the events the stand-in ads report.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
