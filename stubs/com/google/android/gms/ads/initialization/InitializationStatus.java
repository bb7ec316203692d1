/*
 * Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (the Google Mobile
 * Ads API is not served here); the app reads nothing from it.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
