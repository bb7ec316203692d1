/*
 * Stand-in for com.google.android.gms.ads.AdLoadCallback (the Google Mobile Ads API is not served
 * here): the base of the per-format load callbacks.
 */
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
