/*
 * Starts the Mobile Ads SDK once per process, but only after ConsentFlow.flowFinished turns true.
 * startInitialization moves state to WaitingBeforeInitialization, then to Initialization, and
 * registers a forever-observer. The first true value detaches that observer and runs
 * MobileAds.initialize on a background executor, which posts ShowAds or ErrorCantShowAds.
 */
package app.ads

import android.app.Application
import android.content.Context
import android.os.Build
import android.webkit.WebView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.util.DiagnosticsReporter
import app.util.ExecutorHolder
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus

object AdsInitializer {

    enum class InitState {
        Idle,
        WaitingBeforeInitialization,
        Initialization,
        ShowAds,
        ErrorCantShowAds,
        DontShowAds,
    }

    val state = MutableLiveData(InitState.Idle)

    /**
     * Set to true even when no suffix was applied, so the check runs at most once.
     */
    private var webViewSuffixSet = false

    private fun setWebViewDataSuffix(context: Context) {
        if (this.webViewSuffixSet) {
            return
        }
        // A per-process WebView data suffix is set only on API 28 through 31, and only in a
        // process other than the package's main one.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.P..Build.VERSION_CODES.S) {
            val processName = Application.getProcessName()
            if (context.packageName != processName) {
                WebView.setDataDirectorySuffix(processName)
            }
        }
        this.webViewSuffixSet = true
    }

    private fun initializeMobileAds(context: Context) {
        // Proceeds only from WaitingBeforeInitialization, so a second call can't register another
        // observer.
        val s = state.value ?: return
        if (s != InitState.WaitingBeforeInitialization) {
            return
        }

        state.value = InitState.Initialization

        try {
            setWebViewDataSuffix(context)
        } catch (e: Throwable) {
            DiagnosticsReporter.recordError("failed to use MobileAds.initialize", e)
        }

        // observeForever has no lifecycle, so the observer stays registered until onConsentReady
        // removes it.
        val flowFinishedObserver = InitObserver(context)
        ConsentFlow.flowFinished.observeForever(flowFinishedObserver)
    }

    class InitObserver(
        private val context: Context,
    ) : Observer<Boolean> {
        override fun onChanged(value: Boolean) {
            onConsentReady(value)
        }

        fun onConsentReady(value: Boolean) {
            if (!value) {
                return
            }
            ConsentFlow.flowFinished.removeObserver(this)

            ExecutorHolder.executor.execute {
                initializeMobileAdsSdk(this.context)
            }
        }

        private fun initializeMobileAdsSdk(context: Context) {
            try {
                MobileAds.initialize(context) { initializationStatus -> onInitComplete(initializationStatus) }
                // ShowAds is posted as soon as initialize() returns, without waiting for
                // onInitComplete. postValue is used because this runs off the main thread.
                state.postValue(InitState.ShowAds)
            } catch (e: Throwable) {
                e.printStackTrace()
                DiagnosticsReporter.recordError("failed to use MobileAds.initialize", e)
                state.postValue(InitState.ErrorCantShowAds)
            }
        }

        private fun onInitComplete(initializationStatus: InitializationStatus) {
        }
    }

    fun startInitialization(context: Application) {
        if (state.value != InitState.Idle) {
            return
        }
        state.value = InitState.WaitingBeforeInitialization
        initializeMobileAds(context)
    }
}
