/*
 * Robolectric tests of UpdateCheckerWorkerJob. Setup gives a test WorkManager, notification
 * channels, both permissions, a contacts provider and WhatsApp. putTwoChangedPhotos adds four
 * contacts with WhatsApp avatar files and stores timestamps, so that exactly two photos count as
 * changed. doWork runs the worker on a background thread while the main looper is pumped. One test
 * expects success and one notification with count 2. The other sets SyncService.state to running:
 * the worker then skips without notifying, and enqueues its unique work only once an update
 * frequency is stored.
 */
package com.lb.contacts_sync.work_manager_jobs

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.sync.dao.SyncRuleDao
import app.system.PreferenceUtil
import app.sync.model.FileTimestampData
import app.util.NotificationChannelSetup
import app.util.WhatsAppPackages
import com.lb.contacts_sync.App
import com.lb.contacts_sync.Device
import com.lb.contacts_sync.R
import com.lb.contacts_sync.activities.sync.SyncService
import com.lb.contacts_sync.db.room.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(AndroidJUnit4::class)
class UpdateCheckerTest {
    private val app: App = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read sees the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        // WorkManager.getInstance in the second test needs this test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // App.onCreate made them in an earlier test's notification manager
        NotificationChannelSetup.createNotificationChannels(app, force = true)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS)
        Device.installContactsProvider()
        Device.installWhatsApp(app)
    }

    // Room refuses the main thread, and the worker asks the main thread whether to skip
    private fun <T> inBackground(block: () -> T): T {
        // The block runs on its own thread while this loop sleeps 5 ms and idles the main looper,
        // so work the block posts there gets done. future.get returns the result or rethrows the
        // block's failure wrapped in ExecutionException.
        val future = Executors.newSingleThreadExecutor().submit(Callable(block))
        do {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        } while (!future.isDone)
        return future.get()
    }

    private fun doWork() = inBackground {
        // The worker's doWork is called directly, not scheduled through WorkManager.
        TestWorkerBuilder.from(app, UpdateCheckerWorkerJob::class.java, Executors.newSingleThreadExecutor()).build().doWork()
    }

    private fun putTwoChangedPhotos() {
        // WhatsApp's avatar files are newer than the stored timestamps and of another size,
        // except 3's, which is as stored; 4 is never synced
        val time = 2_000_000_000_000L
        numbers.forEach {
            Device.addContact(app, "Contact $it", it)
            Device.putWhatsAppPicture(app, it)
            // Every avatar file gets the same modification time, matching the stored time of
            // 97250003.
            File(WhatsAppPackages.getAvatarsDir(app), "$it@s.whatsapp.net.j").setLastModified(time)
        }
        inBackground {
            val db = AppDatabase.getDatabase(app)
            db.getFileTimestampDao().upsertMap(numbers.associateWith {
                // 97250003 is stored with that exact time. The other three are one hour (3,600,000
                // ms) older, so they count as changed.
                if (it.endsWith("3")) FileTimestampData(0, it, time, 1, null) else FileTimestampData(0, it, time - 3_600_000, 1, null)
            })
            // numbers[3] is 97250004, which drops out as never synced. That leaves 97250001 and
            // 97250002: the count of 2 checked below.
            db.getSyncRuleDao().setSyncRule(numbers[3], SyncRuleDao.SyncRule.NEVER_SYNC)
        }
    }

    @Test
    fun countsChangedPhotosAndNotifies() {
        putTwoChangedPhotos()
        assertEquals(ListenableWorker.Result.success(), doWork())
        // single fails unless exactly one notification was posted.
        val notification = notifications.single()
        assertEquals(app.getString(R.string.notification_channel), notification.channelId)
        assertEquals(app.getString(R.string.textWithCount, 2), notification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun skipsWhileASyncRunsAndReschedulesOnlyAtAChosenInterval() {
        putTwoChangedPhotos()
        // Read afresh on each call, so it reflects work enqueued by the latest doWork.
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("com.lb.contacts_sync__UpdateCheckerWorkerJob").get() }
        SyncService.state.value = SyncService.SyncState.Running(1, 4)
        // The state is shared outside this test, so finally always puts it back to None.
        try {
            assertEquals(ListenableWorker.Result.success(), doWork())
            assertEquals(0, work().size) // no interval was chosen on the settings screen
            // commit writes at once, so the next doWork already sees the interval.
            PreferenceUtil.getPreferences(app).edit().putString(app.getString(R.string.auto_check_update_frequency), "1").commit()
            assertEquals(ListenableWorker.Result.success(), doWork())
        } finally {
            SyncService.state.value = SyncService.SyncState.None
        }
        // Neither skipped run notified, though two photos changed.
        assertEquals(0, notifications.size)
        assertEquals(WorkInfo.State.ENQUEUED, work().single().state)
    }

    companion object {
        /**
         * Four numbers; their final digits pick the stored times and the never-synced rule in
         * putTwoChangedPhotos.
         */
        val numbers = listOf("97250001", "97250002", "97250003", "97250004")
    }
}
