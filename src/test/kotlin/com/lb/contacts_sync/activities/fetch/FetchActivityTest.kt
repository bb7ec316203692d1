/*
 * Drives FetchActivity under Robolectric from its floating button through FetchService to its end.
 * Each test then checks which activities were started, which photo files landed in the HQ photos
 * folder and what Room stored for them. setUp grants permissions, reports an internet-capable
 * network and installs Device's contacts provider and network stats. It also resets FetchService's
 * static state and contact map, which would otherwise carry one test's fetch into the next. Tests
 * wait through idleUntil, which sleeps and drains the main looper in turn, so work on other
 * threads can move on while the main looper delivers what reaches it.
 */
package com.lb.contacts_sync.activities.fetch

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.sync.model.FileTimestampData
import com.lb.contacts_sync.Device
import com.lb.contacts_sync.R
import com.lb.contacts_sync.activities.sync.SyncActivity
import com.lb.contacts_sync.activities.website_viewer.WebsiteViewerActivity
import com.lb.contacts_sync.db.room.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowTrafficStats
import java.io.File
import java.security.MessageDigest
import kotlin.concurrent.thread

@RunWith(AndroidJUnit4::class)
class FetchActivityTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        // Everything the fetch could check is granted up front, so each test reaches the fetch
        // unless it takes something away, as the no-network test does with the network.
        shadowOf(context).grantPermissions(
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.PACKAGE_USAGE_STATS
        )
        ShadowSettings.setCanDrawOverlays(true)
        // as on a device, unbinding does not report a disconnect
        shadowOf(context).setUnbindServiceCallsOnServiceDisconnected(false)
        // Only a network reporting NET_CAPABILITY_INTERNET counts here;
        // withoutNetworkTheFetchDoesNotStart clears all networks to reach the NO_NETWORK toast
        // instead.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        )
        Device.installContactsProvider()
        Device.installNetworkStats()
        // These static values outlive a test, so a test that ended mid-fetch would otherwise leave
        // Progress or a stale map for the next one.
        FetchService.stateStatic.value = FetchService.SyncState.Idle
        FetchService.contactMapStatic = null
    }

    /**
     * Set only by startFetch and read only by tearDown; it stays null in a test that never starts
     * a fetch.
     */
    private var controller: ActivityController<FetchActivity>? = null

    /** The screen goes away after the test, so it does not follow (and bind for) the next test's fetch. */
    @After
    fun tearDown() {
        // takeUnless skips a screen the test has already destroyed itself, as the unbinding test
        // does, so it is not driven through its lifecycle a second time.
        controller?.takeUnless { it.get().isDestroyed }?.pause()?.stop()?.destroy()
    }

    /** FetchActivity as MainActivity opens it, with the fetch started from its floating button. */
    private fun startFetch(startSyncRightAway: Boolean = false): ActivityController<FetchActivity> {
        // setup() brings the activity to resumed, so the binding is inflated before the checkbox
        // and the button are touched.
        val controller = Robolectric.buildActivity(FetchActivity::class.java, Intent(context, FetchActivity::class.java)).setup()
        this.controller = controller
        // The checkbox decides what EXTRA_START_SYNC_RIGHT_AWAY carries into SyncActivity, as the
        // first test checks.
        controller.get().binding.checkBox.isChecked = startSyncRightAway
        controller.get().binding.fab.performClick()
        return controller
    }

    private fun idleUntil(condition: () -> Boolean) {
        // Polls for up to 60 seconds; the timeout message carries the current state, so a stuck
        // fetch shows where it stopped.
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out at ${FetchService.stateStatic.value}" }
            Thread.sleep(20)
            // Draining the main looper after each sleep lets callbacks queued for the main thread
            // run, and the condition may depend on them.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The activities the service and the screen started, oldest first. */
    private fun startedActivities() = generateSequence { shadowOf(context).nextStartedActivity }.toList().reversed()

    /**
     * list() gives null when the folder does not exist, which becomes an empty list; sorting keeps
     * the assertions independent of the file system's listing order.
     */
    private fun hqPhotos() = File(FetchService.getHqPhotosPath(context)).list().orEmpty().sorted()

    /** Room refuses the main thread. */
    private fun storedTimestamps(): Map<String, FileTimestampData> {
        var stored = emptyMap<String, FileTimestampData>()
        // The read runs on a plain thread that is joined at once; the join also makes the
        // assignment to stored visible to this thread.
        thread { stored = AppDatabase.getDatabase(context).getFileTimestampDao().getTimestampMap() }.join()
        return stored
    }

    @Test
    fun fetchOfTwoContactsEndsInSyncActivityWithTheirPhotosAndTimestamps() {
        Device.installWhatsApp(context)
        Device.addContact(context, "Ann", "1101")
        // Bob sits under a different account type from Ann, and both are still fetched, so the
        // account type does not filter contacts out.
        Device.addContact(context, "Bob", "1102", "com.google")
        // Each returned file is the source against which the copy, its timestamp, its size and its
        // checksum are compared below.
        val pictures = listOf("1101", "1102").map { Device.putWhatsAppPicture(context, it) }
        val activity = startFetch(startSyncRightAway = true).get()
        // The activity finishes once it has started SyncActivity, so isFinishing marks the end of
        // the fetch.
        idleUntil { activity.isFinishing }

        val started = startedActivities()
        assertEquals(listOf("1101@s.whatsapp.net", "1102@s.whatsapp.net"), started.dropLast(1).map {
            assertEquals("com.whatsapp/com.whatsapp.profile.ViewProfilePhoto", it.component!!.flattenToString())
            it.getStringExtra("jid")
        })
        assertEquals(SyncActivity::class.java.name, started.last().component!!.className)
        assertTrue(started.last().getBooleanExtra("EXTRA_START_SYNC_RIGHT_AWAY", false))
        assertEquals(listOf("1101.jpg", "1102.jpg"), hqPhotos())
        val stored = storedTimestamps()
        for (picture in pictures) {
            val data = stored[picture.nameWithoutExtension]!!
            assertTrue(picture.readBytes().contentEquals(File(FetchService.getHqPhotosPath(context), picture.name).readBytes()))
            // Stored timestamps keep whole seconds only: a lastModified of 12345 ms is expected as
            // 12000.
            assertEquals(picture.lastModified() / 1000 * 1000, data.getTimeStamp())
            assertEquals(picture.length(), data.getFileSize())
            // The checksum is compared as lowercase hex with two digits per byte, so the byte 0x0a
            // reads as 0a.
            assertEquals(MessageDigest.getInstance("MD5").digest(picture.readBytes()).joinToString("") { "%02x".format(it) }, data.getMd5CheckSum())
        }
    }

    @Test
    fun aContactWithoutAPictureIsNotOpenedInWhatsAppAndGetsNoFile() {
        Device.installWhatsApp(context)
        Device.addContact(context, "Cid", "2201")
        Device.addContact(context, "Dee", "2202")
        Device.putWhatsAppPicture(context, "2201")
        val activity = startFetch().get()
        idleUntil { activity.isFinishing }

        // Dee has no picture, so only Cid's profile screen is opened; the null comes from the
        // SyncActivity intent, which carries no jid.
        assertEquals(listOf("2201@s.whatsapp.net", null), startedActivities().map { it.getStringExtra("jid") })
        assertEquals(listOf("2201.jpg"), hqPhotos())
        val stored = storedTimestamps()
        assertTrue("2201" in stored)
        assertNull(stored["2202"])
    }

    @Test
    fun unbindingBeforeFinishedCancelsTheFetch() {
        Device.installWhatsApp(context)
        for (number in listOf("3301", "3302", "3303")) {
            Device.addContact(context, "Eve $number", number)
            Device.putWhatsAppPicture(context, number)
        }
        // the device keeps receiving, so WhatsApp's traffic does not settle before the unbind
        var received = 0
        val controller = startFetch()
        // The loop stops at the first Progress, so the screen is destroyed while the fetch is
        // still running.
        idleUntil { ShadowTrafficStats.setTotalRxBytes(++received); FetchService.stateStatic.value is FetchService.SyncState.Progress }
        // While the fetch runs, the activity holds an enabled back callback, which is confirmed
        // here before the unbind.
        assertTrue(controller.get().onBackPressedDispatcher.hasEnabledCallbacks())
        // Destroying the screen unbinds it; because setUp turned off the disconnect callback, the
        // activity gets no onServiceDisconnected.
        controller.pause().stop().destroy()
        // The fetch must fall back to Idle by itself after losing its binding; received keeps
        // rising, so settled traffic does not end this wait.
        idleUntil { ShadowTrafficStats.setTotalRxBytes(++received); FetchService.stateStatic.value == FetchService.SyncState.Idle }

        // A cancelled fetch starts no SyncActivity and leaves the HQ folder empty.
        assertTrue(startedActivities().none { it.component?.className == SyncActivity::class.java.name })
        assertEquals(emptyList<String>(), hqPhotos())
    }

    @Test
    fun withoutNetworkTheFetchDoesNotStart() {
        Device.installWhatsApp(context)
        Device.addContact(context, "Fay", "4401")
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        val activity = startFetch().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(activity.getString(R.string.NO_NETWORK), ShadowToast.getTextOfLatestToast())
        assertEquals(FetchService.SyncState.Idle, FetchService.stateStatic.value)
        // The view animator stays on the IDLE page instead of moving on to show progress.
        assertEquals(R.id.IDLE, activity.binding.viewAnimator.currentView.id)
    }

    @Test
    fun withoutWhatsAppTheStoreAndTheForumAreOffered() {
        // WhatsApp is not installed in this test, so the fetch refuses to start and offers the two
        // buttons instead.
        Device.addContact(context, "Gus", "5501")
        val activity = startFetch().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(activity.getString(R.string.WHATSAPP_NOT_INSTALLED), ShadowToast.getTextOfLatestToast())
        assertEquals(FetchService.SyncState.Idle, FetchService.stateStatic.value)
        assertEquals(View.VISIBLE, activity.binding.moddedWhatsAppButton.visibility)
        // The install button opens the store page by market URI; single() also proves that nothing
        // else was started.
        activity.binding.installWhatsAppButton.performClick()
        assertEquals("market://details?id=com.whatsapp", startedActivities().single().dataString)
        // The modded button asks through an AlertDialog first, and only its positive button opens
        // WebsiteViewerActivity; the earlier call to startedActivities has already emptied the
        // queue, so single() sees only this start.
        activity.binding.moddedWhatsAppButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WebsiteViewerActivity::class.java.name, startedActivities().single().component!!.className)
    }
}
