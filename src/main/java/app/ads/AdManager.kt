/*
 * Loads one full-screen AdMob ad at a time and shows it on request. It tries a rewarded
 * interstitial first, then a rewarded ad, then a plain interstitial, moving to the next format
 * whenever the earlier one fails to load. All state lives in this singleton: one nullable slot per
 * format, plus adState, which loadAds and the loader callbacks move through Loading, ReadyToShow
 * and Error and which showAd returns to Idle. Callers call loadAds first and showAd later, and
 * showAd does nothing unless a loader has passed ReadyToShow to adState.
 */
package app.ads

import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.lb.contacts_sync.R
import app.util.AnalyticsLogger
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import java.lang.ref.WeakReference

object AdManager {
    /**
     * Each ad slot holds a loaded ad until it is shown or dismissed. The matching callback field
     * keeps the loader that is filling that slot and is cleared together with it.
     */
    private var interstitialAd: InterstitialAd? = null
    private var interstitialLoadCallback: InterstitialAdLoadCallback? = null

    private var rewardedAd: RewardedAd? = null
    private var rewardedLoadCallback: RewardedAdLoadCallback? = null

    private var rewardedInterstitialAd: RewardedInterstitialAd? = null
    private var rewardedInterstitialLoadCallback: RewardedInterstitialAdLoadCallback? = null

    /**
     * Idle and Error let a new load start, while Loading and ReadyToShow make
     * loadRewardedInterstitial return without loading.
     */
    enum class AdState { Idle, Loading, ReadyToShow, Error }

    /**
     * A single state covers all three formats, so a fallback load keeps the Loading state set by
     * the first attempt.
     */
    val adState = MutableLiveData(AdState.Idle)

    private fun onRewardInterstitialEarned(rewardItem: RewardItem) {}

    private fun onRewardEarned(rewardItem: RewardItem) {}

    /**
     * Load callback for the last format in the chain. Its failure is the only place that passes
     * Error to adState, which ends the chain.
     */
    class InterstitialLoader(private val context: Context) : InterstitialAdLoadCallback() {
        override fun onAdLoaded(ad: InterstitialAd) {
            super.onAdLoaded(ad)
            AnalyticsLogger.trackAdLoading(
                context = context,
                success = true,
                adType = AnalyticsLogger.AdFormat.InterstitialAd
            )

            // Dismissing the shown ad empties the slot so the same ad object is not shown again.
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    interstitialAd = null
                    interstitialLoadCallback = null
                }
            }
            interstitialAd = ad
            adState.value = AdState.ReadyToShow
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            super.onAdFailedToLoad(loadAdError)
            // Only a no-fill error is sent to analytics as a failed load. Other error codes still
            // clear the slot but are not tracked.
            if (loadAdError.code == AdRequest.ERROR_CODE_NO_FILL)
                AnalyticsLogger.trackAdLoading(
                    context = context,
                    success = false,
                    adType = AnalyticsLogger.AdFormat.InterstitialAd
                )
            interstitialAd = null
            interstitialLoadCallback = null
            adState.value = AdState.Error
        }
    }

    /**
     * On failure this loader starts the interstitial load and leaves adState untouched, so it
     * stays Loading during the fallback.
     */
    class RewardedLoader(private val context: Context, private val activityRef: WeakReference<Activity?>) :
        RewardedAdLoadCallback() {
        override fun onAdLoaded(ad: RewardedAd) {
            super.onAdLoaded(ad)
            AnalyticsLogger.trackAdLoading(
                context = context,
                success = true,
                adType = AnalyticsLogger.AdFormat.RewardedAd
            )
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    rewardedAd = null
                    rewardedLoadCallback = null
                }
            }

            rewardedAd = ad
            adState.value = AdState.ReadyToShow
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            super.onAdFailedToLoad(loadAdError)
            if (loadAdError.code == AdRequest.ERROR_CODE_NO_FILL)
                AnalyticsLogger.trackAdLoading(
                    context = context,
                    success = false,
                    adType = AnalyticsLogger.AdFormat.RewardedAd
                )
            rewardedLoadCallback = null
            rewardedAd = null
            // Fall back to a plain interstitial ad
            loadInterstitial(activityRef, context)
        }
    }

    /**
     * First format tried by loadAds. On failure it hands the same activity reference and
     * application context to loadRewarded.
     */
    class RewardedInterstitialLoader(
        private val context: Context,
        private val activityRef: WeakReference<Activity?>
    ) : RewardedInterstitialAdLoadCallback() {
        override fun onAdLoaded(ad: RewardedInterstitialAd) {
            super.onAdLoaded(ad)
            AnalyticsLogger.trackAdLoading(
                context = context,
                success = true,
                adType = AnalyticsLogger.AdFormat.RewardedInterstitialAd
            )
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    rewardedInterstitialAd = null
                    rewardedInterstitialLoadCallback = null
                }
            }

            rewardedInterstitialAd = ad
            adState.value = AdState.ReadyToShow
        }

        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
            super.onAdFailedToLoad(loadAdError)
            if (loadAdError.code == AdRequest.ERROR_CODE_NO_FILL)
                AnalyticsLogger.trackAdLoading(
                    context = context,
                    success = false,
                    adType = AnalyticsLogger.AdFormat.RewardedInterstitialAd
                )
            rewardedInterstitialLoadCallback = null
            rewardedInterstitialAd = null
            // Fall back to a rewarded ad
            loadRewarded(activityRef, context)
        }
    }

    /**
     * Returns early when initialization says not to show ads; otherwise it starts the chain. It
     * uses the application context for resources and analytics, and holds the activity only weakly
     * so a pending load does not keep it reachable.
     */
    fun loadAds(activity: Activity) {
        if (AdsInitializer.state.value == AdsInitializer.InitState.DontShowAds) {
            return
        }

        val context = activity.applicationContext
        val activityRef = WeakReference<Activity?>(activity)

        loadRewardedInterstitial(activityRef, context)
    }

    /**
     * Shows at most one ad, preferring rewarded interstitial, then rewarded, then interstitial.
     * Each let returns the non-null Unit result of show, so the elvis chain stops at the first
     * filled slot. Afterwards every slot and callback is cleared and state returns to Idle, so the
     * next loadAds call can start a fresh chain.
     */
    fun showAd(activity: Activity) {
        if (adState.value == AdState.ReadyToShow) {
            rewardedInterstitialAd?.let {
                it.show(activity) { rewardItem -> onRewardInterstitialEarned(rewardItem) }
            } ?: rewardedAd?.let {
                it.show(activity) { rewardItem -> onRewardEarned(rewardItem) }
            } ?: interstitialAd?.let { it.show(activity) }

            rewardedInterstitialAd = null
            interstitialAd = null
            interstitialLoadCallback = null
            rewardedInterstitialLoadCallback = null
            rewardedAd = null
            rewardedLoadCallback = null
            adState.value = AdState.Idle
        }
    }

    private fun loadInterstitial(activityRef: WeakReference<Activity?>, context: Context) {
        val adUnitId = context.getString(R.string.interstitial_ad_id)
        interstitialLoadCallback = InterstitialLoader(context)
        // If the activity has been collected, the load uses the application context instead.
        InterstitialAd.load(
            activityRef.get() ?: context,
            adUnitId,
            AdRequest.Builder().build(),
            interstitialLoadCallback!!
        )
    }

    private fun loadRewarded(activityRef: WeakReference<Activity?>, context: Context) {
        val adUnitId = context.getString(R.string.rewarded_ad_id)
        rewardedLoadCallback = RewardedLoader(context, activityRef)
        RewardedAd.load(
            activityRef.get() ?: context,
            adUnitId,
            AdRequest.Builder().build(),
            rewardedLoadCallback!!
        )
    }

    private fun loadRewardedInterstitial(activityRef: WeakReference<Activity?>, context: Context) {
        when (adState.value) {
            // Guards against overlapping loads: a second loadAds call while an ad is loading or
            // waiting to be shown starts nothing. A null value is treated like Idle.
            AdState.ReadyToShow, AdState.Loading -> return
            AdState.Error, AdState.Idle, null -> adState.value = AdState.Loading
        }
        val adUnitId = context.getString(R.string.rewarded_interstitial_ad_id)
        rewardedInterstitialLoadCallback = RewardedInterstitialLoader(context, activityRef)
        RewardedInterstitialAd.load(
            activityRef.get() ?: context,
            adUnitId,
            AdRequest.Builder().build(),
            rewardedInterstitialLoadCallback!!
        )
    }
}
