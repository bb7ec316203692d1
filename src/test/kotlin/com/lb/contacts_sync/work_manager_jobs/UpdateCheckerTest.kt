package com.lb.contacts_sync.work_manager_jobs

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.sync.dao.SyncRuleDao
import app.sync.model.FileTimestampData
import app.util.NotificationChannelSetup
import app.util.WhatsAppPackages
import com.lb.contacts_sync.App
import com.lb.contacts_sync.R
import com.lb.contacts_sync.activities.sync.SyncService
import com.lb.contacts_sync.db.room.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(AndroidJUnit4::class)
class UpdateCheckerTest {
    private val app: App = ApplicationProvider.getApplicationContext()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** The device's contacts: each number has a WhatsApp data row and a contact with a phone. */
    class Contacts : ContentProvider() {
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            if (uri.pathSegments[0] == "data") MatrixCursor(arrayOf("data1", "lookup")).apply {
                numbers.forEach { addRow(arrayOf("$it@s.whatsapp.net", "key$it")) }
            } else MatrixCursor(arrayOf("_id", "display_name", "lookup", "photo_thumb_uri")).apply {
                numbers.forEachIndexed { i, n -> addRow(arrayOf(i + 1, "Contact $n", "key$n", null)) }
            }
        override fun onCreate() = true
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // App.onCreate made them in an earlier test's notification manager
        NotificationChannelSetup.createNotificationChannels(app, force = true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
    }

    // Room refuses the main thread, and the worker asks the main thread whether to skip
    private fun <T> inBackground(block: () -> T): T {
        val future = Executors.newSingleThreadExecutor().submit(Callable(block))
        while (!future.isDone) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
        shadowOf(Looper.getMainLooper()).idle()
        return future.get()
    }

    private fun doWork() = inBackground {
        TestWorkerBuilder.from(app, UpdateCheckerWorkerJob::class.java, Executors.newSingleThreadExecutor()).build().doWork()
    }

    @Test
    fun countsChangedPhotosAndNotifies() {
        // WhatsApp's avatar files are newer than the stored timestamps and of another size,
        // except 3's, which is as stored; 4 is never synced
        val dir = File(WhatsAppPackages.getAvatarsDir(app)).apply { mkdirs() }
        println("AVATARS $dir")
        val time = 2_000_000_000_000L
        inBackground {
            val db = AppDatabase.getDatabase(app)
            db.getContactDao().upsertMap(numbers.associateWith {
                FileTimestampData(0, it, if (it.endsWith("3")) time else time - 3_600_000, if (it.endsWith("3")) 20L else 10L, null)
            })
            db.getSyncStateDao().setSyncRule(numbers[3], SyncRuleDao.SyncRule.NEVER_SYNC)
        }
        numbers.forEach { File(dir, "$it@s.whatsapp.net.j").apply { writeBytes(ByteArray(20)); setLastModified(time) } }

        assertEquals(ListenableWorker.Result.success(), doWork())
        val notification = notifications.single()
        assertEquals(app.getString(R.string.notification_channel), notification.channelId)
        assertEquals(app.getString(R.string.textWithCount, 2), notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun skipsWhileASyncRunsAndReschedules() {
        SyncService.state.value = SyncService.SyncState.Running(1, 4)
        try {
            assertEquals(ListenableWorker.Result.success(), doWork())
        } finally {
            SyncService.state.value = SyncService.SyncState.None
        }
        assertEquals(0, notifications.size)
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app)
            .getWorkInfosForUniqueWork("com.lb.contacts_sync__UpdateCheckerWorkerJob").get().single().state)
    }

    companion object {
        val numbers = listOf("97250001", "97250002", "97250003", "97250004")
    }
}
