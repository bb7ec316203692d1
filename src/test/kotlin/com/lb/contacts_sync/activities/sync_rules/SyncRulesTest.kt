/*
 * Robolectric tests of the sync-rules screen. Each test starts from TestProcess.reset's state and
 * may seed three contacts, their photo files and database rows. It then opens the activity and
 * waits until the list is shown. Helpers idle the main looper, read the RecyclerView rows back as
 * "label number rule" strings and fire toolbar menu items by title. The tests check list order and
 * rules, taps and menu actions, what closing saves and deletes, migration of an older SQLite
 * database, and the exit without contacts permission.
 */
package com.lb.contacts_sync.activities.sync_rules

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.Data
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.content.contentValuesOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.sync.dao.SyncRuleDao.SyncRule.NEVER_SYNC
import app.sync.entity.FileTimestampEntity
import com.lb.contacts_sync.Device
import com.lb.contacts_sync.R
import com.lb.contacts_sync.TestProcess
import com.lb.contacts_sync.TestProcess.waitFor
import com.lb.contacts_sync.activities.fetch.FetchService
import com.lb.contacts_sync.databinding.ItemRowBinding
import com.lb.contacts_sync.db.room.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class SyncRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The folder from FetchService.getHqPhotosPath, which contacts() fills and the closing test
     * reads back.
     */
    private val photos = File(FetchService.getHqPhotosPath(app))

    @Before
    fun freshProcess() = TestProcess.reset(app)

    /**
     * Runs block with the app's AppDatabase as receiver through TestProcess.db and returns its
     * result, as in db { getSyncRuleDao().getSyncRuleMap() }.
     */
    private fun <T> db(block: AppDatabase.() -> T) = TestProcess.db(app, block)

    /** Three contacts (two named Al, the later-numbered one with a photo) and a fetched photo file each. */
    private fun contacts() {
        // Granted first; without it the screen toasts and closes, as the last test shows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Device.installContactsProvider()
        Device.addContact(app, "Bea", "222")
        Device.addContact(app, "Al", "333")
        Device.addContact(app, "Al", "111")
        // Raw contact 2 is the second one added, Al 333, which is why reset later unsyncs only
        // 333.
        app.contentResolver.insert(
            Data.CONTENT_URI,
            contentValuesOf(Data.RAW_CONTACT_ID to 2L, Data.MIMETYPE to Photo.CONTENT_ITEM_TYPE, Photo.PHOTO to Device.jpeg(96))
        )
        photos.mkdirs()
        // One file per number, named <number>.jpg; the closing test expects 111.jpg to be deleted.
        for (number in listOf("111", "222", "333")) photos.resolve("$number.jpg").writeBytes(Device.jpeg(64))
    }

    /** Opened as SyncActivity's "edit sync rules" button opens it; waits for the list. */
    private fun open(): SyncRulesActivity {
        val activity = Robolectric.buildActivity(
            SyncRulesActivity::class.java,
            Intent(app, SyncRulesActivity::class.java).putExtra("EXTRA_SHOW_BEFORE_SYNC", true)
        ).setup().get()
        // The isFinishing check lets the no-permission case return too, since its list never
        // shows.
        waitFor { activity.isFinishing || activity.binding.viewAnimator.currentView == activity.binding.recyclerView }
        return activity
    }

    private fun rows(activity: SyncRulesActivity): List<ItemRowBinding> {
        // Runs 100 ms of main-looper work so adapter updates and layout finish first.
        // findViewHolderForAdapterPosition gives null for a row not yet bound, and the !! would
        // then throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val list = activity.binding.recyclerView
        return (0 until list.adapter!!.itemCount).map { ItemRowBinding.bind(list.findViewHolderForAdapterPosition(it)!!.itemView) }
    }

    /** Each row as "label number rule". */
    private fun shown(activity: SyncRulesActivity) =
        rows(activity).map {
            // Any title other than the sync string counts as unsync; digits are kept from the
            // subtitle so its formatting does not matter.
            val rule = if (it.titleText.text == app.getString(R.string.sync)) "sync" else "unsync"
            "${it.captionText.text} ${it.subtitleText.text.filter(Char::isDigit)} $rule"
        }

    private fun menu(activity: SyncRulesActivity, title: Int) {
        val menu = activity.binding.toolbar.menu as MenuBuilder
        // Picks the item whose title matches the string; first throws if the menu has none.
        menu.performItemAction((0 until menu.size()).map(menu::getItem).first { it.title == app.getString(title) }, 0)
    }

    @Test
    fun listsContactsInOrderWithTheirRulesAndPhotos() {
        contacts()
        // Stored before opening, so the list starts with 333 unsynced.
        db { getSyncRuleDao().setSyncRule("333", NEVER_SYNC) }
        val activity = open()
        // Sorted by label, then number: the two Als come first, 111 before 333.
        assertEquals(listOf("Al 111 sync", "Al 333 unsync", "Bea 222 sync"), shown(activity))
        waitFor { rows(activity).all { it.toContainerView.visibility == View.VISIBLE } } // photos decoded
        // The photo tap opens 111.jpg through the app's file provider. The icon tap opens the
        // contact by lookup key 0r111 and contact id 3.
        rows(activity)[0].imageView.performClick()
        assertEquals("content://com.lb.contacts_sync.provider/hqPhotos/111.jpg", shadowOf(activity).nextStartedActivity.dataString)
        rows(activity)[0].iconView.performClick()
        assertEquals("content://com.android.contacts/contacts/lookup/0r111/3", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun tapAndMenuActionsChangeTheRules() {
        contacts()
        val activity = open()
        // Row 2 is Bea. A tap toggles her rule to unsync, and the second tap brings it back.
        rows(activity)[2].root.performClick()
        assertEquals(listOf("sync", "sync", "unsync"), shown(activity).map { it.substringAfterLast(' ') })
        rows(activity)[2].root.performClick()
        assertEquals("Bea 222 sync", shown(activity)[2])
        menu(activity, R.string.unsync_all)
        assertEquals(listOf("unsync", "unsync", "unsync"), shown(activity).map { it.substringAfterLast(' ') })
        menu(activity, R.string.sync_all)
        assertEquals(listOf("sync", "sync", "sync"), shown(activity).map { it.substringAfterLast(' ') })
        // reset: only the contact that has a photo in the contacts is not synced
        menu(activity, R.string.reset)
        // Al 333 is the contact with a Photo row, so it is the one unsynced.
        assertEquals(listOf("sync", "unsync", "sync"), shown(activity).map { it.substringAfterLast(' ') })
    }

    @Test
    fun closingSavesRulesAndDropsTheUnsyncedPhotoAndTimestamp() {
        contacts()
        // Timestamps for 111 and 222 only, so the test can see which one closing removes.
        db { getFileTimestampDao().insertAll(listOf("111", "222").map { FileTimestampEntity(0, it, 5, 0, null) }) }
        val activity = open()
        // Row 0 is Al 111, now unsynced.
        rows(activity)[0].root.performClick()
        // finish() brings up the saving view first; isFinishing turns true only once saving is
        // done.
        activity.finish()
        assertEquals(R.id.saving, activity.binding.viewAnimator.currentView.id)
        waitFor { activity.isFinishing }
        // Only the rule that was set to unsync is stored; contacts left to sync have no entry.
        assertEquals(mapOf("111" to NEVER_SYNC), db { getSyncRuleDao().getSyncRuleMap() })
        assertEquals(setOf("222"), db { getFileTimestampDao().getTimestampMap().keys })
        // 333.jpg stays because 333 is still synced here; only the unsynced 111 loses its photo.
        assertEquals(setOf("222.jpg", "333.jpg"), photos.list()!!.toSet())
    }

    @Test
    fun legacyDatabaseIsMigratedOnFirstOpen() {
        contacts()
        // Builds the older database by hand with its two tables.
        app.openOrCreateDatabase("FilesTimestampTracker", Context.MODE_PRIVATE, null).use {
            it.execSQL("create table syncRules (phoneNumber text, ruleNumber integer)")
            it.execSQL("create table thumbsTimeStamps (phoneNumber text, timestamp integer)")
            it.execSQL("insert into syncRules values ('111', 1), ('222', 0)")
            it.execSQL("insert into thumbsTimeStamps values ('111', 5)")
        }
        val activity = open()
        // Legacy rule 1 on 111 becomes unsync and rule 0 on 222 stays sync; 333 had no rule.
        assertEquals(listOf("Al 111 unsync", "Al 333 sync", "Bea 222 sync"), shown(activity))
        assertFalse("FilesTimestampTracker" in app.databaseList())
        // The legacy timestamp 5 for 111 is carried into Room.
        assertEquals(5L, db { getFileTimestampDao().getTimestampMap()["111"]!!.getTimeStamp() })
    }

    @Test
    fun withoutContactsPermissionItToastsAndCloses() {
        // No contacts() call, so READ_CONTACTS is never granted.
        val activity = open()
        assertTrue(activity.isFinishing)
        assertEquals(app.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast())
    }
}
