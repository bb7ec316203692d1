/*
 * The app's process as the sync and sync-rules tests need it. Robolectric keeps one JVM (and so the
 * app's process-wide statics) for all tests: reset puts back what a fresh app process starts with.
 * waitFor runs the main looper until work on the app's background threads has shown its result,
 * and db runs Room calls off the main thread, as the app does.
 */
package com.lb.contacts_sync

import android.content.Context
import android.os.Looper
import app.ads.AdManager
import app.permissions.PermissionChecker
import app.util.NotificationChannelSetup
import com.lb.contacts_sync.activities.fetch.FetchService
import com.lb.contacts_sync.activities.sync.SyncService
import com.lb.contacts_sync.db.room.AppDatabase
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.concurrent.thread

object TestProcess {
    fun reset(app: Context) {
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (PermissionChecker::class.java.getDeclaredField("grantedPermissions").apply { isAccessible = true }
            .get(null) as MutableSet<*>).clear()
        SyncService.state.value = SyncService.SyncState.None
        FetchService.contactMapStatic = null
        AdManager.adState.value = AdManager.AdState.Idle
        // App's start makes the channels once per process: only in the JVM's first test
        NotificationChannelSetup.createNotificationChannels(app, force = true)
    }

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    fun <T> db(context: Context, block: AppDatabase.() -> T): T {
        var result: T? = null
        thread { result = AppDatabase.getDatabase(context).block() }.join()
        @Suppress("UNCHECKED_CAST")
        return result as T
    }
}
