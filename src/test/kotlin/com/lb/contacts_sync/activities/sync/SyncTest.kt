/*
 * Runs SyncActivity against a SyncService built by Robolectric and checks what the sync writes
 * into the contacts provider. open builds the service, routes bindService for its intent to that
 * instance's binder and launches the activity as FetchActivity would. runSync then hands the
 * service the foreground start the activity asked for and waits for the finished page. Photos
 * start as files in the HQ photos folder named by phone number, and photoRows and displayPhoto
 * read back what landed in each contact.
 */
package com.lb.contacts_sync.activities.sync

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.view.View
import androidx.core.app.NotificationManagerCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.sync.dao.SyncRuleDao.SyncRule.NEVER_SYNC
import com.lb.contacts_sync.Device
import com.lb.contacts_sync.R
import com.lb.contacts_sync.TestProcess
import com.lb.contacts_sync.TestProcess.waitFor
import com.lb.contacts_sync.activities.fetch.FetchService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AndroidJUnit4::class)
class SyncTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Created when the test instance is built, so each test can write its jpg files straight away.
     */
    private val photos = File(FetchService.getHqPhotosPath(app)).apply { mkdirs() }
    private lateinit var service: ServiceController<SyncService>

    @Before
    fun freshProcess() = TestProcess.reset(app)

    private fun permissions(vararg permissions: String) {
        shadowOf(app).grantPermissions(*permissions)
        // The contacts provider is installed in the same call, so no test runs without it whatever
        // permissions it picks.
        Device.installContactsProvider()
        ShadowContentResolver.setSyncAdapterTypes(arrayOf()) // a device without sync adapters
    }

    /** Opened as FetchActivity opens it when a fetch finished; binding it reaches the running service. */
    private fun open(startSyncRightAway: Boolean): SyncActivity {
        val intent = Intent(app, SyncService::class.java)
        service = Robolectric.buildService(SyncService::class.java, intent).create()
        // Binding with this intent returns this service instance's binder, so the activity talks
        // to the same object the test later starts.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, SyncService::class.java), service.get().onBind(intent)
        )
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false) // as Android does
        // CLEAR_TASK and the extra match how FetchActivity starts the screen; the also block
        // checks that the activity did not finish at once.
        return Robolectric.buildActivity(
            SyncActivity::class.java,
            Intent(app, SyncActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("EXTRA_START_SYNC_RIGHT_AWAY", startSyncRightAway)
        ).setup().get().also { assertFalse(it.isFinishing) }
    }

    private fun syncServiceStarts() =
        shadowOf(app).allStartedServices.filter { it.component == ComponentName(app, SyncService::class.java) }

    /** Delivers the start the activity asked for to the service and waits for the finished page. */
    private fun runSync(activity: SyncActivity) {
        val starts = syncServiceStarts()
        assertEquals(2, starts.size) // Robolectric lists the bind, then the foreground start
        // The started intent is not delivered on its own, so the test runs onStartCommand with it,
        // and that call runs the sync.
        service.withIntent(starts[1]).startCommand(0, 1)
        // startForeground on a device rejects a notification whose channel was never created, so
        // the channel must exist.
        val channelId = shadowOf(service.get()).lastForegroundNotification.channelId
        assertNotNull(NotificationManagerCompat.from(app).getNotificationChannel(channelId))
        waitFor { activity.binding.viewAnimator.currentView.id == R.id.syncFinishedPage }
        assertEquals(SyncService.SyncState.Finished, SyncService.state.value)
        assertEquals(app.getString(R.string.syncFinishedTitle), activity.supportActionBar!!.title)
        assertTrue(activity.settingsMenuItem!!.isVisible)
    }

    /** Contact id to raw contact id of each photo row in the contacts. */
    private fun photoRows() = app.contentResolver.query(
        Data.CONTENT_URI, arrayOf(Data.CONTACT_ID, Data.RAW_CONTACT_ID), "${Data.MIMETYPE} = ?", arrayOf(Photo.CONTENT_ITEM_TYPE), null
    )!!.use { generateSequence { if (it.moveToNext()) it.getLong(0) to it.getLong(1) else null }.toMap() }

    /**
     * Reads the full-size photo through the raw contact's display photo directory, giving back the
     * bytes the sync wrote.
     */
    private fun displayPhoto(rawContactId: Long) = app.contentResolver.openInputStream(
        Uri.withAppendedPath(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), RawContacts.DisplayPhoto.CONTENT_DIRECTORY)
    )!!.use { it.readBytes() }

    @Test
    fun syncWritesPhotosIntoTheirContactsAndSkipsNeverSyncNumbers() {
        permissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS)
        // Maps each number to the contact id returned by addContact, which is compared with
        // CONTACT_ID in photoRows.
        val ids = listOf("111", "222", "333").associateWith { Device.addContact(app, "Al $it", it) }
        val jpegs = ids.keys.associateWith { Device.jpeg(200).also { jpeg -> photos.resolve("$it.jpg").writeBytes(jpeg) } }
        // 333 is marked NEVER_SYNC, so its photo is neither written to the contact nor removed
        // from the folder.
        TestProcess.db(app) { getSyncRuleDao().setSyncRule("333", NEVER_SYNC) }
        val activity = open(true)
        runSync(activity)
        val rows = photoRows()
        // Only 111 and 222 get photo rows, and each matches, byte for byte, the jpeg written for
        // it.
        assertEquals(setOf(ids["111"], ids["222"]), rows.keys)
        for (number in listOf("111", "222")) assertArrayEquals(jpegs[number], displayPhoto(rows[ids[number]]!!))
        // Synced files are deleted from the folder, so only the skipped 333.jpg remains.
        assertEquals(listOf("333.jpg"), photos.list()!!.toList())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as a device does: the legacy mode makes a bitmap of anything
    fun aNumberWithNoContactOrAPhotoThatIsNoImageIsSkippedAndKept() {
        permissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS)
        // 444 has a photo but no contact, and 111 has a contact but a file that is not an image.
        Device.addContact(app, "Al", "111")
        photos.resolve("444.jpg").writeBytes(Device.jpeg(64))
        photos.resolve("111.jpg").writeText("not an image")
        runSync(open(true))
        assertEquals(emptyMap<Long, Long>(), photoRows())
        // Both skipped files stay in the folder, unlike synced ones.
        assertEquals(setOf("111.jpg", "444.jpg"), photos.list()!!.toSet())
    }

    @Test
    fun withoutWriteContactsTheFabOnlyToasts() {
        permissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS)
        val activity = open(false)
        // The click listener arrives later than setup, so the test waits for it before tapping.
        waitFor { activity.binding.fab.hasOnClickListeners() }
        activity.binding.fab.performClick()
        assertEquals(app.getString(R.string.missingContactsPermission), ShadowToast.getTextOfLatestToast())
        assertEquals(1, syncServiceStarts().size) // the bind only
        // The state None shows that no sync was ever started.
        assertEquals(SyncService.SyncState.None, SyncService.state.value)
        assertEquals(View.VISIBLE, activity.binding.fab.visibility)
    }
}
