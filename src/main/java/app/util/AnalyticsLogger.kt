/*
 * Sends Firebase Analytics events, tagging ad-load results and named events with the ad-consent
 * status read through TcfConsentReader. trackAdLoading and trackEvent hand their work to a single
 * background thread, so consent reads run off the caller's thread and events are logged in the
 * order they were submitted. Screen views are logged synchronously on the caller's thread.
 */
package app.util

import android.content.Context
import app.ads.TcfConsentReader
import app.ads.TcfConsentReader.ConsentStatus
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ParametersBuilder
import com.google.firebase.analytics.logEvent
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object AnalyticsLogger {
    /**
     * label is the string sent as the ad-format parameter.
     */
    enum class AdFormat(val label: String) {
        RewardedInterstitialAd("RewardedInterstitialAd"),

        RewardedAd("RewardedAd"),

        InterstitialAd("InterstitialAd")
    }

    /**
     * A single worker thread keeps queued events in submission order.
     */
    private val executor: Executor = Executors.newSingleThreadExecutor()

    /**
     * Maps each consent status to the stringValue parameter. The when is exhaustive, so a new
     * ConsentStatus constant needs a branch here.
     */
    private fun consentStatusValue(status: ConsentStatus) = when (status) {
        ConsentStatus.All -> "all"
        ConsentStatus.NonPersonalized -> "nonPersonalized"
        ConsentStatus.Limited -> "limited"
        ConsentStatus.Unclear -> "unclear"
        ConsentStatus.None -> "none"
    }

    private fun logAdLoadingResult(context: Context, success: Boolean, adType: AdFormat) {
        // A failed consent read is logged and reported as Unclear, so the event is still sent.
        val value = try {
            TcfConsentReader.readConsentStatus(context)
        } catch (e: Exception) {
            LogUtil.log_error("failed to detect ad-consent status", e)
            ConsentStatus.Unclear
        }
        FirebaseAnalytics.getInstance(context).logEvent("ad_loading_result") {
            // success is sent as 1 or 0 instead of a boolean.
            param(FirebaseAnalytics.Param.SUCCESS, if (success) 1L else 0L)
            param(FirebaseAnalytics.Param.AD_FORMAT, adType.label)
            param("stringValue", consentStatusValue(value))
        }
    }

    private fun logConsentEvent(
        appContext: Context?,
        context: Context,
        eventName: String,
    ) {
        val value = try {
            TcfConsentReader.readConsentStatus(appContext!!)
        } catch (e: Exception) {
            LogUtil.log_error("failed to detect ad-consent status", e)
            ConsentStatus.Unclear
        }
        // Here SUCCESS carries whether ads consent was given, not the result of an operation.
        val successValue = TcfConsentReader.hasAdsConsent(appContext!!)
        FirebaseAnalytics.getInstance(context).logEvent(eventName) {
            param(FirebaseAnalytics.Param.SUCCESS, if (successValue) 1L else 0L)
            param("stringValue", consentStatusValue(value))
        }
    }

    fun trackAdLoading(context: Context, success: Boolean, adType: AdFormat) {
        executor.execute { logAdLoadingResult(context, success, adType) }
    }

    fun trackEvent(context: Context, eventName: String) {
        // The application context is taken on the caller's thread before queueing, while the
        // original context still supplies the FirebaseAnalytics instance.
        val appContext = context.applicationContext
        executor.execute { logConsentEvent(appContext, context, eventName) }
    }

    /** Manually log a screen view with screen and screen class overrides  */
    fun logScreenView(context: Context, screenClass: Class<*>, screenName: String = screenClass.simpleName) {
        // canonicalName is null for anonymous and local classes, so the binary name is used
        // instead.
        val screenClassOverrideName = screenClass.canonicalName ?: screenClass.name
        val bundle = ParametersBuilder().let {
            it.param(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
            it.param(FirebaseAnalytics.Param.SCREEN_CLASS, screenClassOverrideName)
            it.bundle
        }
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    /**
     * Log screen using the class name or a user-overriden name
     */
    fun logScreen(context: Context, screenObject: Any, screenName: String? = null) {
        // A null screenName lets logScreenView default to the class's simple name.
        if (screenName == null) {
            logScreenView(context, screenObject.javaClass)
        } else {
            logScreenView(context, screenObject.javaClass, screenName)
        }
    }

}
