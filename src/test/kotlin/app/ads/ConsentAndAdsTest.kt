/*
 * Consent and ads as the app runs them: App.onCreate starts AdsInitializer, FetchActivity (opened
 * by MainActivity once everything is granted) asks for consent and observes it, and the finished
 * flow lets MobileAds start. AdManager's load chain runs on the Google Mobile Ads stand-in; the
 * failures are handed to the project's own loader callbacks.
 */
package app.ads

import android.Manifest.permission.GET_ACCOUNTS
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_CONTACTS
import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.ads.AdManager.AdState
import app.util.runOnMainThreadAndWait
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.lb.contacts_sync.App
import com.lb.contacts_sync.activities.fetch.FetchActivity
import com.lb.contacts_sync.TestProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.lang.ref.WeakReference
import kotlin.concurrent.thread

@RunWith(AndroidJUnit4::class)
class ConsentAndAdsTest {
    private val app = ApplicationProvider.getApplicationContext<App>()

    @Test
    fun appStartConsentFinishesAndMobileAdsStarts() {
        assertNotEquals(AdsInitializer.InitState.Idle, AdsInitializer.state.value)
        shadowOf(app).grantPermissions(GET_ACCOUNTS, READ_CONTACTS, WRITE_CONTACTS, READ_PHONE_STATE)
        ShadowSettings.setCanDrawOverlays(true)
        Robolectric.buildActivity(FetchActivity::class.java, Intent(app, FetchActivity::class.java)).setup().use {
            assertFalse(it.get().isFinishing)

            TestProcess.waitFor { ConsentFlow.flowFinished.value == true && AdsInitializer.state.value == AdsInitializer.InitState.ShowAds }
            assertEquals(ConsentFlow.ConsentState.CanShowAds, ConsentFlow.consentStatus.value)
            assertEquals(true, ConsentFlow.privacyOptionsStatus.value)
        }
    }

    @Test
    fun adChainFallsBackOnFailuresAndShowAdReturnsToIdle() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdManager.adState.value = AdState.Idle
        AdManager.loadAds(activity)
        assertEquals(AdState.Loading, AdManager.adState.value)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AdState.ReadyToShow, AdManager.adState.value)
        AdManager.showAd(activity)
        assertEquals(AdState.Idle, AdManager.adState.value)

        // each failure starts the next format's load; only the last format's failure is an Error
        val ref = WeakReference<Activity?>(activity)
        val noFill = LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill")
        AdManager.RewardedInterstitialLoader(app, ref).onAdFailedToLoad(noFill)
        AdManager.RewardedLoader(app, ref).onAdFailedToLoad(noFill)
        assertEquals(AdState.Idle, AdManager.adState.value)
        AdManager.InterstitialLoader(app).onAdFailedToLoad(noFill)
        assertEquals(AdState.Error, AdManager.adState.value)
        // the rewarded and interstitial loads started by the fallbacks report their ads
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AdState.ReadyToShow, AdManager.adState.value)
        AdManager.showAd(activity)
        assertEquals(AdState.Idle, AdManager.adState.value)
    }

    /** ConsentFlow hands its consent request to the main thread through runOnMainThreadAndWait. */
    @Test
    fun mainThreadWaitRunsAtOnceOnMainAndIsReleasedWhenTheWorkThrows() {
        val main = Thread.currentThread()
        val watchdog = thread { try { Thread.sleep(10_000); main.interrupt() } catch (_: InterruptedException) {} }
        var ran = false
        runOnMainThreadAndWait { ran = true }
        watchdog.interrupt()
        assertTrue(ran)

        val waiter = thread { runCatching { runOnMainThreadAndWait { error("request failed") } } }
        while (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(5)
        assertThrows(IllegalStateException::class.java) { shadowOf(Looper.getMainLooper()).idle() }
        waiter.join(5_000)
        assertFalse(waiter.isAlive)
    }
}
