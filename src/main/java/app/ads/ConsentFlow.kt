/*
 * Runs the UMP consent check for ads and publishes its progress through three LiveData fields that
 * screens observe. loadConsentIfNeeded hands requestConsentInfo to a single background thread.
 * That thread posts the UMP update request to the main thread and blocks on a latch until a
 * callback, or a gone activity, releases it. The callbacks move consentStatus from Idle to
 * CanShowAds, NeedsConsent or Error and fill privacyOptionsStatus. observeConsentState shows the
 * consent form when needed and then sets flowFinished, while waitForConsentBeforeDraw holds back
 * drawing until a state exists or 3 seconds pass.
 */
package app.ads

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import app.util.AnalyticsLogger
import app.util.AppUtils
import app.util.DiagnosticsReporter
import app.util.isActivityGone
import app.util.runOnMainThreadAndWait
import app.util.setOrientationSafe
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.lb.contacts_sync.App
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

object ConsentFlow {

    /**
     * One thread, so requests from repeated loadConsentIfNeeded calls run one after another, each
     * blocking until its latch is released.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * NeedsConsent carries the ConsentInformation so the form result handler can later read its
     * privacy options status.
     */
    sealed class ConsentState {
        data object Error : ConsentState()
        data object CanShowAds : ConsentState()
        class NeedsConsent(val consentInformation: ConsentInformation) : ConsentState()
        data object Idle : ConsentState()
    }

    // Current state of the consent flow.
    val consentStatus = MutableLiveData<ConsentState?>(ConsentState.Idle)

    // Whether privacy options are required for the user; null until it's known.
    val privacyOptionsStatus = MutableLiveData<Boolean?>(null)

    // Becomes true once the consent flow has finished.
    val flowFinished = MutableLiveData(false)

    /**
     * Runs on the executor thread. It reads the cached ConsentInformation and only logs a
     * breadcrumb when the cache already holds an answer; the update request is made either way.
     */
    private fun requestConsentInfo(
        app: Application,
        activityRef: WeakReference<Activity>,
    ) {
        TcfConsentReader.clearExpiredTcString(app)

        // Set tag for under age of consent. `false` means users are not under age
        // of consent.
        val params = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false)

        // Gets the cached ConsentInformation.
        val consentInformation = UserMessagingPlatform.getConsentInformation(app)
        val privacyOptionsRequirementStatusBeforeQuery =
            consentInformation.privacyOptionsRequirementStatus
        val cachedResult =
            consentInformation.canRequestAds() ||
                privacyOptionsRequirementStatusBeforeQuery == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED ||
                privacyOptionsRequirementStatusBeforeQuery == ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED
        if (cachedResult) {
            DiagnosticsReporter.logBreadcrumb(
                "got cached result of ConsentInformation: consentInformation.canRequestAds():" +
                    "${consentInformation.canRequestAds()} " +
                    "privacyOptionsRequirementStatusBeforeQuery:$privacyOptionsRequirementStatusBeforeQuery",
            )
        }

        // Every path that ends the request counts the latch down: a gone activity, success or
        // error. Until then await() keeps this worker busy, so the next queued request can't
        // overlap it.
        val threadCompletion = CountDownLatch(1)
        runOnMainThreadAndWait {
            onConsentInfoUpdated(activityRef, threadCompletion, consentInformation, params)
        }
        threadCompletion.await()
    }

    /**
     * Runs on the main thread, where LiveData.value may be set. If the activity was collected or
     * is reported gone, the latch is released so the worker doesn't keep waiting.
     */
    private fun onConsentInfoUpdated(
        activityRef: WeakReference<Activity>,
        threadCompletion: CountDownLatch,
        consentInformation: ConsentInformation,
        params: ConsentRequestParameters.Builder,
    ) {
        val activity = activityRef.get()
        if (activity == null || isActivityGone(activity)) {
            threadCompletion.countDown()
            return
        }
        consentInformation.requestConsentInfoUpdate(
            activity,
            params.build(),
            fun() { onConsentUpdateSuccess(consentInformation, threadCompletion) },
            fun(consentRequestError: FormError) {
                onConsentUpdateError(threadCompletion, consentRequestError)
            },
        )

        // The cached value is read right after the asynchronous request is issued, so a user who
        // already allowed ads gets CanShowAds before the callback arrives.
        if (consentInformation.canRequestAds()) {
            // if we can request ads - show them to the user.
            consentStatus.value = ConsentState.CanShowAds
        }

        // Set privacy options state as early as possible.
        val privacyStatus = consentInformation.privacyOptionsRequirementStatus
        // UNKNOWN and null leave privacyOptionsStatus null, so onConsentUpdateSuccess can fill it
        // from the fresh answer.
        when (privacyStatus) {
            null, ConsentInformation.PrivacyOptionsRequirementStatus.UNKNOWN -> {
            }
            ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED ->
                privacyOptionsStatus.value = false
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED ->
                privacyOptionsStatus.value = true
        }
    }

    /**
     * Fills privacyOptionsStatus only if the early read left it null. It changes consentStatus
     * only when that isn't already CanShowAds, so an early CanShowAds is never downgraded;
     * otherwise canRequestAds() picks CanShowAds or NeedsConsent.
     */
    private fun onConsentUpdateSuccess(
        consentInformation: ConsentInformation,
        threadCompletion: CountDownLatch,
    ) {
        if (privacyOptionsStatus.value == null) {
            // Privacy options status wasn't set yet, so update it now.
            when (consentInformation.privacyOptionsRequirementStatus) {
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED ->
                    privacyOptionsStatus.value = true
                ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED ->
                    privacyOptionsStatus.value = false
                null, ConsentInformation.PrivacyOptionsRequirementStatus.UNKNOWN -> {}
            }
        }
        if (consentStatus.value != ConsentState.CanShowAds) {
            val newState =
                if (consentInformation.canRequestAds()) {
                    ConsentState.CanShowAds
                } else {
                    ConsentState.NeedsConsent(consentInformation)
                }
            this.consentStatus.value = newState
        }
        threadCompletion.countDown()
    }

    /**
     * A failed refresh keeps an existing CanShowAds or NeedsConsent. Only Idle or null becomes
     * Error, which showConsentFormIfNeeded treats as finished.
     */
    private fun onConsentUpdateError(
        threadCompletion: CountDownLatch,
        consentRequestError: FormError,
    ) {
        when (consentStatus.value) {
            ConsentState.CanShowAds -> {
                // do nothing, we should show the ads
            }
            ConsentState.Error -> {}
            null,
            ConsentState.Idle, -> {
                consentStatus.value = ConsentState.Error
            }
            is ConsentState.NeedsConsent -> {} // keep the pending consent state
        }
        threadCompletion.countDown()
    }

    /**
     * Returns early if the activity is gone. Otherwise it logs an event only when no error came
     * back, and it restores the saved orientation in both cases.
     */
    private fun onPrivacyOptionsResult(activity: Activity, requestedOrientation: Int, e: FormError?) {
        if (isActivityGone(activity)) {
            return
        }
        if (e == null) {
            // Log that the privacy options form was completed
            AnalyticsLogger.trackEvent(activity, "ad_consent__ad_privacy_options_result")
        }
        // revert lock of screen orientation
        activity.setOrientationSafe(requestedOrientation)
    }

    /**
     * Idle or null waits, while Error and CanShowAds end the flow at once. NeedsConsent saves the
     * current orientation, locks it and asks UMP to load and show the form if required.
     */
    private fun showConsentFormIfNeeded(activity: AppCompatActivity, state: ConsentState?) {
        when (state) {
            null, ConsentState.Idle -> {}
            is ConsentState.Error,
            ConsentState.CanShowAds,
            -> {
                flowFinished.value = true
            }
            is ConsentState.NeedsConsent -> {
                // lock screen orientation while the consent form is shown
                val originalOrientation = activity.requestedOrientation
                AppUtils.lockScreenOrientation(activity)

                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { e ->
                    onConsentFormResult(activity, originalOrientation, state, e)
                }
            }
        }
    }

    /**
     * Handles the result of the consent form.
     */
    private fun onConsentFormResult(
        activity: AppCompatActivity,
        requestedOrientation: Int,
        state: ConsentState.NeedsConsent,
        e: FormError?,
    ) {
        // When the activity is gone this returns before setting flowFinished, so the flow stays
        // unfinished for observers.
        if (isActivityGone(activity)) {
            return
        }
        if (e == null) {
            AnalyticsLogger.trackEvent(activity, "ad_consent__normal_flow_result")
        }
        // revert lock of screen orientation
        activity.setOrientationSafe(requestedOrientation)

        // This only promotes the status to true; a NOT_REQUIRED result leaves the earlier value
        // untouched.
        if (state.consentInformation.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
        ) {
            privacyOptionsStatus.value = true
        }
        flowFinished.value = true
    }

    /**
     * Returning false from onPreDraw cancels the frame. Frames are held while foregroundState
     * isn't true and until consent state exists, and the 3-second clock starts on the first
     * foreground pass, not at registration.
     */
    fun waitForConsentBeforeDraw(activity: Activity) {
        val view: View = activity.findViewById(android.R.id.content)
        var startTime: Long? = null
        view.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    if (App.instance.foregroundState.value != true) {
                        return false
                    }

                    // Example: a first pass at 10,000 ms stores startTime, and a pass at 13,200 ms
                    // gives timeMillis 3,200, which ends the wait if the state is still Idle.
                    val waitStartTime =
                        startTime
                            ?: SystemClock.elapsedRealtime().also {
                                startTime = it
                            }
                    val timeMillis = SystemClock.elapsedRealtime() - waitStartTime
                    val stopWaiting =
                        when (consentStatus.value) {
                            ConsentState.Idle,
                            null,
                            -> {
                                val stopWaiting = timeMillis >= 3_000
                                if (stopWaiting) {
                                    DiagnosticsReporter.logBreadcrumb(
                                        "timeout for waiting ad-consent for too long",
                                    )
                                }
                                stopWaiting
                            }
                            ConsentState.CanShowAds,
                            ConsentState.Error,
                            is ConsentState.NeedsConsent,
                            -> true
                        }
                    // Once a frame is let through the listener removes itself, so later frames are
                    // never held.
                    if (stopWaiting) {
                        view.viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    return stopWaiting
                }
            },
        )
    }

    /**
     * A request is skipped only when privacyOptionsStatus is known and consentStatus is CanShowAds
     * or NeedsConsent. Only the WeakReference reaches the worker, so a pending request doesn't
     * keep the activity alive.
     */
    fun loadConsentIfNeeded(activityRef: WeakReference<Activity>) {
        val activity = activityRef.get() ?: return
        val app = activity.application ?: return

        val hasPrivacyStatus = privacyOptionsStatus.value != null

        if (hasPrivacyStatus) {
            when (consentStatus.value) {
                ConsentState.CanShowAds -> {
                    // do nothing, we should show the ads
                    return
                }
                ConsentState.Error,
                null,
                ConsentState.Idle,
                -> {
                    // request the consent info again
                }
                is ConsentState.NeedsConsent -> return // do nothing - still needs consent
            }
        }

        executor.execute { requestConsentInfo(app, activityRef) }
    }

    /**
     * Shows the privacy options form and restores the screen orientation once it's dismissed.
     */
    fun showPrivacyOptionsForm(activity: Activity) {
        // lock screen orientation while the privacy options form is shown
        val originalOrientation = activity.requestedOrientation
        // onPrivacyOptionsResult restores the saved orientation when the form closes.
        AppUtils.lockScreenOrientation(activity)

        UserMessagingPlatform.showPrivacyOptionsForm(activity) { e ->
            onPrivacyOptionsResult(activity, originalOrientation, e)
        }
    }

    /**
     * Observation is bound to the activity lifecycle, so states are delivered only while it is
     * started, and the observer goes away on destroy.
     */
    fun observeConsentState(activity: AppCompatActivity) {
        consentStatus.observe(activity) { consentStatus ->
            showConsentFormIfNeeded(activity, consentStatus)
        }
    }
}
