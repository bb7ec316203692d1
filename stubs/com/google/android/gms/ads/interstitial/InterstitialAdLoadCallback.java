/*
 * Stand-in for com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback (the Google
 * Mobile Ads API is not served here).
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
