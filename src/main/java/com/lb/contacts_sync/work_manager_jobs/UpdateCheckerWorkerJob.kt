/*
 * A periodic WorkManager job that counts contacts whose fetched data changed since their stored
 * timestamp and posts a notification with the count. doWork calls runUpdateCheck. That method
 * first decides on the main thread whether to skip, then counts with countPendingUpdates, then
 * posts notifyUpdates to the main handler. notifyUpdates always ends by calling scheduleWork,
 * which builds the next periodic request from the preferences.
 */
package com.lb.contacts_sync.work_manager_jobs

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.lb.contacts_sync.App
import com.lb.contacts_sync.R
import com.lb.contacts_sync.activities.fetch.FetchService
import com.lb.contacts_sync.activities.main.MainActivity
import com.lb.contacts_sync.activities.sync.SyncService
import com.lb.contacts_sync.db.room.AppDatabase
import app.system.PreferenceUtil
import app.sync.dao.SyncRuleDao
import java.util.concurrent.TimeUnit
import app.permissions.PermissionChecker
import shell.ShellCommand
import app.util.ContactFetcher
import app.util.NotificationChannelSetup
import app.util.RootAccess
import app.util.callOnMainThread
import app.util.getMainHandler
import app.util.isChannelEnabled

class UpdateCheckerWorkerJob(appContext: Context, workerParams: WorkerParameters): Worker(appContext, workerParams) {

    override fun doWork(): Result
        =
        runUpdateCheck(
            applicationContext
        )

    companion object {

        // Returns -1 when there is no root or no READ_CONTACTS permission. Otherwise it counts the
        // fetched entries that have no stored timestamp or have changed since it, skipping those
        // whose rule is NEVER_SYNC. For example, with one unchanged entry, one NEVER_SYNC entry
        // and one new entry, the count is 1.
        fun countPendingUpdates(context: Context): Int{
            if(!RootAccess.isRooted())return -1
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)return -1
            val contacts = ContactFetcher.fetchContacts(context, null, null)
            val db = AppDatabase.getDatabase(context)
            val mapFromDb = db.getFileTimestampDao().getTimestampMap()
            val mapFromContacts = contacts.phoneToContactInfoMap
            // Only phone numbers found in the device contacts are passed on as keys.
            val allWAContacts = FetchService.loadWhatsAppContacts(context, mapFromContacts.keys)
            val syncRules = db.getSyncRuleDao().getSyncRuleMap()
            var countUpdates = 0
            for ((key, value) in allWAContacts) {
                val timestampFromDb = mapFromDb[key]
                if (timestampFromDb != null && !value.isChangedFrom(timestampFromDb)) continue
                if(syncRules[key] == SyncRuleDao.SyncRule.NEVER_SYNC)continue
                ++countUpdates
            }
            return countUpdates
        }

        private const val uniqueWorkName = "com.lb.contacts_sync__UpdateCheckerWorkerJob"

        // Always cancels the previous notification first. A true result makes runUpdateCheck
        // return success without counting. force returns false at once, so the check runs; a
        // running fetch, a running sync or an app in the foreground reschedules the job and
        // returns true.
        private fun shouldSkipUpdateCheck(notificationManager: NotificationManagerCompat, updateCheckNotificationId: Int, force: Boolean, context: Context) : Boolean{
            notificationManager.cancel(updateCheckNotificationId)
            val fetchState = FetchService.stateStatic.value
            val isFetchRunning = fetchState is FetchService.SyncState.Progress || fetchState == FetchService.SyncState.GettingThumbs || fetchState is FetchService.SyncState.Scanning
            val isSyncRunning = SyncService.state.value is SyncService.SyncState.Running
            if(force)
                return false
            if(isFetchRunning || isSyncRunning || App.instance.foregroundState.value == true){
                scheduleWork(context)
                return true
            }
            return false
        }

        fun runUpdateCheck(someContext: Context, force: Boolean = false):ListenableWorker.Result{
            val context = someContext.applicationContext
            val updateCheckNotificationId = context.resources.getInteger(R.integer.updateNotificationId)
            val notificationManager = NotificationChannelSetup.getNotificationManager(context)
            // The decision runs on the main thread, and its Boolean result is unwrapped with !!.
            if(callOnMainThread {  shouldSkipUpdateCheck(notificationManager, updateCheckNotificationId, force, context)}!!){
                return ListenableWorker.Result.success()
            }
            val numberOfNewUpdates = countPendingUpdates(context)
            if(numberOfNewUpdates > 0) {
                // grant the notification permission through the shell when it's missing
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionChecker.hasPermission(context, Manifest.permission.POST_NOTIFICATIONS))ShellCommand.create("pm grant ${context.packageName} ${Manifest.permission.POST_NOTIFICATIONS}").execute()
            }
            // -1 also passes this check, so a missing root or missing permission still notifies,
            // and notifyUpdates then uses the title and text without a count.
            if(numberOfNewUpdates != 0){
                // The notification is posted on the main handler, and success is returned without
                // waiting for it.
                getMainHandler().post {
                    notifyUpdates(context, notificationManager, numberOfNewUpdates, updateCheckNotificationId)
                }
            }
            return ListenableWorker.Result.success()
        }

        // Posts only when the update channel is enabled. Tapping the notification opens
        // MainActivity and dismisses it. Rescheduling happens even when the channel is disabled.
        private fun notifyUpdates(context: Context, notificationManager: NotificationManagerCompat, countUpdates: Int, updateCheckNotificationId: Int) {
            val updateChannelId = context.getString(R.string.notification_channel)
            if(notificationManager.isChannelEnabled(updateChannelId)) {
                val notification = NotificationCompat.Builder(context, updateChannelId)
                    .setSmallIcon(R.drawable.notificationIcon)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setContentTitle(context.getString(if (countUpdates < 0) R.string.titleWithoutCount else R.string.titleWithCount))
                    .setContentText(if (countUpdates < 0) context.getString(R.string.textWithoutCount) else context.getString(R.string.textWithCount, countUpdates))
                    .setContentIntent(PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true)
                    .build()
                notificationManager.notify(updateCheckNotificationId, notification)
            }
            scheduleWork(context)
        }

        fun scheduleWork(context: Context) {
            val workManager = WorkManager.getInstance(context)
            // Clears any existing schedule before a new one may be enqueued.
            workManager.cancelUniqueWork(uniqueWorkName)
            val isUpdateCheckEnabled = PreferenceUtil.getBoolean(context, R.string.enable_scheduled_update_checkups, false)
            // With checks enabled, a missing interval defaults to "1". With checks disabled, it
            // yields null and nothing is scheduled. For example, "7" repeats every 7 days, while
            // "0" or non-numeric text enqueues nothing.
            PreferenceUtil.getString(context, R.string.auto_check_update_frequency, if(isUpdateCheckEnabled) "1" else null)?.toIntOrNull()?.takeIf { it > 0 }?.let { updateCheckIntervalInDays ->
                // The first check comes one interval later: scheduleWork also runs from the check
                // itself, and a periodic request without a delay would start again at once.
                val workRequest = PeriodicWorkRequestBuilder<UpdateCheckerWorkerJob>(repeatInterval = updateCheckIntervalInDays.toLong(), repeatIntervalTimeUnit = TimeUnit.DAYS).setInitialDelay(updateCheckIntervalInDays.toLong(), TimeUnit.DAYS).addTag(uniqueWorkName).build()
                workManager.enqueueUniquePeriodicWork(uniqueWorkName, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, workRequest)
            }
        }
    }
}
