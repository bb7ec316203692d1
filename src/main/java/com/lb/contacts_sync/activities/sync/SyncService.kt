/*
 * Runs a foreground service that copies image files from the high-quality photos folder into the
 * device contacts provider, one file per contact key. A client binds through SyncBinder and calls
 * startSync, which runs syncPhotos on a worker thread under a partial wake lock. The worker loads
 * sync rules and contacts, matches each file name to a contact, writes the photo to that contact's
 * raw contacts through small provider batches, then deletes the file. Progress and completion are
 * posted back to the main looper, which updates the notification, the total and progress fields
 * and the shared state LiveData, so those are only written on the main thread.
 */
package com.lb.contacts_sync.activities.sync

import android.app.PendingIntent
import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Intent
import android.content.OperationApplicationException
import android.content.SyncAdapterType
import android.content.pm.ServiceInfo
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.RemoteException
import android.os.TransactionTooLargeException
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.MutableLiveData
import com.lb.contacts_sync.R
import app.sync.dao.SyncRuleDao
import app.system.SystemUtils
import app.util.AppUtils
import app.util.ContactFetcher
import app.util.DiagnosticsReporter
import app.util.startForegroundCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.lb.contacts_sync.activities.fetch.FetchService
import com.lb.contacts_sync.db.room.AppDatabase
import com.lb.contacts_sync.work_manager_jobs.UpdateCheckerWorkerJob
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Lifecycle-aware service whose sync is driven by a bound client through startSync and cancelSync.
 * The shared state lives in the companion, so observers can read it without binding.
 */
class SyncService : LifecycleService() {

    /**
     * Returned from onBind so an in-process client can reach the running service instance and call
     * its methods directly.
     */
    inner class SyncBinder : Binder() {
        val service get() = this@SyncService
    }

    /**
     * Number of files counted in the photos folder. It is set on the main thread before the first
     * progress post, so the first notification already knows its maximum.
     */
    private var total = 0
    /**
     * Last progress value shown. Only showProgressNotification writes it, on the main thread.
     */
    private var progress = 0

    /**
     * Worker that runs syncPhotos. finishSync and onDestroy both clear it, so a non-null value
     * alone does not mean a sync is running.
     */
    private var syncThread : Thread? = null

    /**
     * Used to move from the worker thread to the main thread for notifications, LiveData setValue
     * and field writes.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Sends the queued operations to the contacts provider as one batch and always leaves the
     * caller's list empty, even when the batch fails. Every failure is printed and swallowed, so
     * the file loop goes on with the next file.
     */
    private fun applyOperations(
        service: ExecutorService,
        operations: ArrayList<ContentProviderOperation>,
    ) {
        if(operations.isEmpty()) {
            return
        }
        // Copied before clearing so the caller's list is ready for the next file while this batch
        // is applied.
        val ops = ArrayList(operations)
        operations.clear()
        try {
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
        } catch (e: RemoteException) {
            e.printStackTrace()
            // TransactionTooLargeException is a RemoteException subclass, so it lands here. The
            // batch is then retried one operation at a time: a batch of 3 becomes 3
            // single-operation calls, and a failure in one does not stop the others.
            if(e is TransactionTooLargeException) {
                val batch = ArrayList<ContentProviderOperation?>(1)
                val size = ops.size
                for (i in 0 until size) {
                    batch.clear()
                    batch.add(ops[i])
                    try {
                        contentResolver.applyBatch(ContactsContract.AUTHORITY, batch)
                    } catch (e2: RemoteException) {
                        e2.printStackTrace()
                    } catch (e2: OperationApplicationException) {
                        e2.printStackTrace()
                    }
                }
            }
        } catch (e: OperationApplicationException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    /**
     * showProgressNotification touches the notification, the progress field and state.value, so it
     * is posted to the main thread rather than called from the worker.
     */
    private fun postProgress(progress: Int) {
        mainHandler.post {
            showProgressNotification(this, progress)
        }
    }

    /**
     * Does the whole sync on the calling worker thread. It loads rules, counts files, collects
     * account types and loads contacts, then handles each file. After every file, whether skipped,
     * failed or written, it posts progress, and it ends by posting finishSync.
     */
    private fun syncPhotos() {
        // postValue is used because this runs off the main thread. Progress and maximum stay null
        // until the first progress post.
        val syncRules = AppDatabase.getDatabase(this).getSyncRuleDao().getSyncRuleMap().also {
            state.postValue(SyncState.Running(null, null))
        }

        val rootPath = FetchService.getHqPhotosPath(this)
        val directory = File(rootPath)
        val files = directory.listFiles()
        val total_ = SystemUtils.countFiles(files)

        // The main handler runs posts in order, and this one is queued before postProgress(0), so
        // total is set before the first notification reads it.
        mainHandler.post { total = total_ }
        postProgress(0)

        val operations = ArrayList<ContentProviderOperation>()
        var numberOfThreads = 1
        val threadPool = Executors.newFixedThreadPool(numberOfThreads)

        // account types that support uploading specified by the syncing framework
        val uploadingAccountTypes: MutableMap<String?, SyncAdapterType> =
            HashMap()
        // Photos go only to raw contacts whose account type has an upload-capable sync adapter.
        // Raw contacts with a null or empty account type pass regardless.
        val syncAdapterTypes = ContentResolver.getSyncAdapterTypes()
        for (syncAdapterType in syncAdapterTypes) {
            if (syncAdapterType.supportsUploading()) {
                uploadingAccountTypes[syncAdapterType.accountType] = syncAdapterType
            }
        }
        // local (device) account types of known makers
        val ourKnownAccountTypes =
            HashSet<String?>()
        ourKnownAccountTypes.add("vnd.sec.contact.phone")
        ourKnownAccountTypes.add("com.htc.android.pcsc")
        ourKnownAccountTypes.add("com.sonyericsson.localcontacts")
        ourKnownAccountTypes.add("com.lge.sync")
        ourKnownAccountTypes.add("com.lge.phone")
        ourKnownAccountTypes.add("vnd.tmobileus.contact.phone")
        ourKnownAccountTypes.add("com.android.huawei.phone")
        ourKnownAccountTypes.add("Local Phone Account")
        ourKnownAccountTypes.add("com.xiaomi")
        ourKnownAccountTypes.add("com.oppo.contacts.device")
        ourKnownAccountTypes.add("com.android.contacts.default")
        // From API 30 the platform reports the device's local account type. If it is not already
        // in the set it is added, so it counts as a preferred type, and it is also reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val localAccountType = RawContacts.getLocalAccountType(applicationContext)
            if (!localAccountType.isNullOrEmpty()) {
                if(ourKnownAccountTypes.add(localAccountType)) {
                    DiagnosticsReporter.recordError(
                        "found unknown local account type:$localAccountType name:${RawContacts.getLocalAccountName(applicationContext)}"
                    )
                }
            }
        }

        // Holds the contact keys whose photo was already written in this run. A second file for
        // the same key, for example "abc.jpg" after "abc.png", is skipped and left on disk.
        var writtenLookupKeys = HashSet<String>()
        // Reuses the contact map cached by FetchService. When none is cached, it fetches the
        // contacts and caches them for later callers.
        var contactMap = FetchService.contactMapStatic
        if (contactMap == null) {
            contactMap = ContactFetcher.fetchContacts(
                this, null, null
            ).also { FetchService.contactMapStatic = it }
        }
        val jidMap = contactMap.phoneToContactInfoMap
        // Largest side for the stored photo. When it is 0 or less, the file bytes are written
        // unscaled.
        val dimension = AppUtils.getDisplayPhotoMaxDimension(applicationContext)

        if (files != null && files.isNotEmpty()) {
            var foundWeirdFiles = false
            var progress_ = 0
            for (file in files) {
                val filename = file.name
                // The contact key is the file name before its first dot, so "123.4.jpg" gives
                // "123". A name with no dot, or one starting with a dot, gives a blank key; such
                // files are deleted, and the case is reported once after the loop.
                val indexOfDot = filename.indexOf(".")
                val jid = if(indexOfDot < 0) "" else file.name.substring(0, indexOfDot)

                if (jid.isBlank()) {
                    foundWeirdFiles = true
                    DiagnosticsReporter.logBreadcrumb("found weird file in hq photos folder:\"${file.name}\" indexOfDot:$indexOfDot")
                    file.delete()
                    progress_ += 1
                    postProgress(progress_)
                    continue
                }

                // Files whose key has a NEVER_SYNC rule are skipped and stay on disk.
                if(syncRules[jid] == SyncRuleDao.SyncRule.NEVER_SYNC) {
                    progress_ += 1
                    postProgress(progress_)
                    continue
                }

                val contactInfo = jidMap[jid]
                var lookupKey: String? = contactInfo?.lookupKey

                // Skips keys with no matching contact and keys already handled earlier in this
                // run.
                if(contactInfo == null || lookupKey == null || writtenLookupKeys.contains(lookupKey)) {
                    progress_ += 1
                    postProgress(progress_)
                    continue
                }

                // googleRawContactIds gathers the raw contacts in preferred account types, and
                // sortedRawContactIds gathers every raw contact that passed the upload filter.
                // preferredRawContactId is the one chosen to get the super-primary photo.
                var googleRawContactIds = HashSet<Long>()
                var sortedRawContactIds =
                    HashSet<Long>()
                var preferredAccountType: String? = null
                var preferredRawContactId: Long? = null

                run {
                    // Lists every raw contact joined into this contact, with its account type.
                    val whereClause = RawContacts.CONTACT_ID + "='" + contactInfo.contactId + "'"

                    val rawContactsCursor =
                        contentResolver.query(
                            RawContacts.CONTENT_URI, arrayOf(
                                RawContacts._ID, RawContacts.ACCOUNT_TYPE,
                            ),
                            whereClause, null, null
                        )

                    if (rawContactsCursor != null) {
                        val accountTypeColumn = rawContactsCursor.getColumnIndex(RawContacts.ACCOUNT_TYPE)
                        val rawContactIdColumn = rawContactsCursor.getColumnIndex(RawContacts._ID)
                        while (rawContactsCursor.moveToNext()) {
                            var accountType = rawContactsCursor.getString(accountTypeColumn)

                            // A raw contact whose account type is set but has no upload-capable
                            // adapter is skipped entirely, so it is not even a fallback target.
                            if(!accountType.isNullOrEmpty()) {
                                if(!uploadingAccountTypes.containsKey(accountType)) {
                                    continue
                                }
                            }
                            val rawContactId = rawContactsCursor.getLong(rawContactIdColumn)
                            sortedRawContactIds.add(rawContactId)
                            // A raw contact is preferred when its account type is empty,
                            // "com.google", or in the known local set. The first preferred one is
                            // chosen, and a later one replaces it unless the chosen type is
                            // "com.google". For example, types local, com.google, local pick the
                            // first local, then switch to com.google and keep it.
                            if (accountType.isNullOrEmpty() || "com.google" == accountType || ourKnownAccountTypes.contains(
                                    accountType
                                )
                            ) {
                                googleRawContactIds.add(rawContactId)
                                if (preferredRawContactId == null) {
                                    preferredRawContactId = rawContactId
                                    preferredAccountType = accountType
                                } else if (preferredAccountType != "com.google" && (accountType.isNullOrEmpty() || "com.google" == accountType || ourKnownAccountTypes.contains(
                                        accountType
                                    ))
                                ) {
                                    preferredRawContactId = rawContactId
                                    preferredAccountType = accountType
                                }
                            }
                        }
                        rawContactsCursor.close()
                    }
                }

                try {
                    // Reads the whole file into memory. These original bytes go to the display
                    // photo, and they are also the thumbnail data when no scaled bitmap is made.
                    var fileStream = FileInputStream(file)
                    var size = file.length()
                    val fileBytes =
                        ByteArray(size.toInt())

                    fileStream.read(fileBytes, 0, fileBytes.size)
                    fileStream.close()

                    // Glide decodes the file and scales it to fit dimension by dimension, blocking
                    // this worker. It skips the memory cache and keeps only source data on disk.
                    val compressedBitmap: Bitmap? = if(dimension > 0) {
                        Glide.with(this.applicationContext)
                            .asBitmap()
                            .load(file)
                            .apply(RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.DATA))
                            .submit(dimension, dimension).get()
                    } else {
                        null
                    }
                    // The scaled bitmap is recompressed to WebP and recycled right away, since it
                    // is not used again.
                    val photo: ByteArray = if (compressedBitmap != null) {
                        AppUtils.compressToWebp(compressedBitmap).also {
                            compressedBitmap.recycle()
                        }
                    } else {
                        fileBytes
                    }

                    // The file is deleted once its bytes are in memory, so a later run will not
                    // process it again even if a write below fails.
                    file.delete()

                    if (!sortedRawContactIds.isEmpty()) {
                        // If no raw contact has a preferred account type, every uploadable raw
                        // contact gets the photo.
                        if(googleRawContactIds.isEmpty()) {
                            googleRawContactIds = sortedRawContactIds
                        }
                        var superPrimarySet = false
                        // use upsert, but try update if cursor is not empty first
                        for (rawContactId in googleRawContactIds) {
                            // For each target raw contact, an existing photo data row is updated
                            // by its row id; otherwise a new photo row is inserted.
                            var whereClause = "${Photo.RAW_CONTACT_ID} = '$rawContactId' AND " +
                                    "${Data.MIMETYPE}= '${Photo.CONTENT_ITEM_TYPE}'"
                            val contentURI = Data.CONTENT_URI
                            val cursor: Cursor? =
                                contentResolver.query(contentURI, null, whereClause, null, null)
                            val hasPhotoRow = cursor != null && cursor.moveToFirst()

                            var value: ContentProviderOperation.Builder
                            if (hasPhotoRow) {
                                val dataRowId = cursor!!.getLong(cursor.getColumnIndex(Data._ID))
                                val absoluteRowUri = ContentUris.withAppendedId(contentURI, dataRowId)
                                value = ContentProviderOperation.newUpdate(absoluteRowUri)
                            } else {
                                value = ContentProviderOperation.newInsert(contentURI)
                                    .withValue(Photo.RAW_CONTACT_ID, rawContactId)
                            }
                            cursor?.close()
                            value
                                .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)

                            // Only one row per file is marked super primary and primary. That row
                            // is the only target, the preferred raw contact, or the first target
                            // when none was preferred.
                            if (!superPrimarySet) {
                                if(googleRawContactIds.size == 1 || preferredRawContactId == null || preferredRawContactId == rawContactId) {
                                    value.withValue(Photo.IS_SUPER_PRIMARY, 1)
                                        .withValue(Data.IS_PRIMARY, 1)
                                    superPrimarySet = true
                                }
                            }
                            value.withValue(Photo.PHOTO, photo)
                            operations.add(value.build())
                            // Applied for each raw contact, so every batch here holds a single
                            // operation.
                            applyOperations(threadPool, operations)

                            // also write the original file into the raw contact's display photo
                            val rowUri: Uri =
                                ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId)
                            val photoUri = Uri.withAppendedPath(
                                rowUri,
                                RawContacts.DisplayPhoto.CONTENT_DIRECTORY
                            )
                            // Also writes the original, unscaled bytes through the raw contact's
                            // display photo directory, so the provider receives the full-size
                            // image besides the data row set above.
                            applicationContext.contentResolver.openAssetFileDescriptor(photoUri, "rw")?.use { fd ->
                                fd.createOutputStream().use {
                                    it.write(fileBytes)
                                }
                            }
                        }
                    } else {
                        // When no raw contact passed the upload filter, this updates only existing
                        // photo rows that match the contact key as lookup key, using the original
                        // bytes. No row is inserted, so a contact without a photo row gets
                        // nothing.
                        val photoMimeType = Photo.CONTENT_ITEM_TYPE
                        val entityUri = Data.CONTENT_URI
                        var builder = ContentProviderOperation.newUpdate(entityUri)
                        builder.withSelection(Data.LOOKUP_KEY + "=? AND " + Photo.MIMETYPE + "=?", arrayOf(
                        lookupKey, photoMimeType
                                ))

                        builder.withValue(Photo.PHOTO, fileBytes)
                            .withValue(Photo.MIMETYPE, photoMimeType)
                            .withValue(Photo.IS_SUPER_PRIMARY, 1)
                            .withValue(Data.IS_PRIMARY, 1)
                        operations.add(builder.build())
                        applyOperations(threadPool, operations)
                    }

                    // Marks this key as done, so later files with the same key are skipped.
                    writtenLookupKeys.add(lookupKey)
                } catch (e: IOException) {
                    // I/O failures and files that can't be decoded are caught here. The file still
                    // counts toward progress below.
                    DiagnosticsReporter.recordError("failed to sync photos", e)
                    e.printStackTrace()
                } catch (e: ExecutionException) {
                    DiagnosticsReporter.recordError("failed to sync photos", e)
                    e.printStackTrace()
                }

                // Progress advances once per file on every path, so the final value reaches total_
                // when all entries are handled.
                progress_ += 1
                postProgress(progress_)
                Thread.sleep(0L)
            }
            if(foundWeirdFiles) {
                DiagnosticsReporter.recordError("SyncService found weird files in hq photos folder")
            }
        }

        threadPool.shutdown()
        try {
            threadPool.awaitTermination(1, TimeUnit.MINUTES)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        // Queued after all progress posts, so observers see Finished only after the last progress
        // update.
        mainHandler.post { finishSync(this) }
    }

    /**
     * Interrupts the worker if it is still alive. The thread built in startSync catches
     * InterruptedException from runSync and posts finishSync.
     */
    fun cancelSync() {
        if(syncThread?.isAlive == true) {
            syncThread?.interrupt()
        }
    }

    fun startSync() {
        // A call while the shared state is Running does nothing.
        if (state.value is SyncState.Running) {
            return
        }
        // An older worker that is still alive is interrupted before it is replaced.
        if(syncThread?.isAlive == true) {
            syncThread?.interrupt()
        }
        syncThread = object : Thread() {
            override fun run() {
                super.run()

                // A partial wake lock keeps the CPU running with the screen off. It is released
                // however runSync ends; a cancelled sync still finishes.
                val powerManager = ContextCompat.getSystemService(applicationContext, PowerManager::class.java)!!
                val wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    SyncService::class.java.canonicalName
                )
                wakeLock.acquire()
                try {
                    runSync(this@SyncService)
                } catch (_: InterruptedException) {
                    mainHandler.post { finishSync(this@SyncService) }
                } finally {
                    wakeLock.release()
                }
            }
        }
        syncThread?.start()
    }

    /**
     * Calls super so the lifecycle service still dispatches its bind event. Each bind gets a new
     * SyncBinder for the same service.
     */
    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return SyncBinder()
    }

    /**
     * Removes the foreground notification and drops the worker reference, without interrupting the
     * worker.
     */
    override fun onDestroy() {
        super.onDestroy()

        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)

        syncThread = null
    }

    /**
     * Enters the foreground with a notification that has no progress yet. It uses the same id that
     * showProgressNotification reuses, so each later progress post replaces it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val builder = NotificationCompat.Builder(
            this,
            getString(R.string.SYNC_CHANNEL)
        )
            .setSmallIcon(R.drawable.SYNC_ICON)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setContentTitle(getString(R.string.SYNC_TITLE))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, SyncActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE,
                )
            )

        val id = resources.getInteger(R.integer.SYNC_NOTIFICATION_ID)
        val notification = builder.build()
        startForegroundCompat(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Shared sync status. None means before any sync, and Finished is set by finishSync. Running
     * carries nullable progress and maximum, which are null while data loads and before the first
     * progress post.
     */
    sealed class SyncState {

        data class Running(
            val progress: Int?,
            val maxProgress: Int?
        ) : SyncState()

        data object None : SyncState()

        data object Finished : SyncState()
    }

    companion object {

        /**
         * Static so screens can observe it without binding. Main-thread code sets it with value,
         * and the worker uses postValue.
         */
        val state = MutableLiveData<SyncState>(SyncState.None)

        private fun runSync(service: SyncService) {
            service.syncPhotos()
        }

        /**
         * Runs on the main thread and rebuilds the whole notification from the current total and
         * progress, then restarts the foreground with the same id. It also publishes Running with
         * both numbers. For example, progress 3 with total 10 shows a bar at 3 of 10 and text
         * formatted from SYNC_PROGRESS_FORMAT with 3 and 10.
         */
        private fun showProgressNotification(service: SyncService, progress: Int) {

            service.progress = progress

            val builder = NotificationCompat.Builder(
                service,
                service.getString(R.string.SYNC_CHANNEL)
            )
                .setSmallIcon(R.drawable.SYNC_ICON)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentTitle(
                    service.getString(
                        R.string.SYNC_TITLE
                    )
                )

                .setContentText(
                    service.getString(
                        R.string.SYNC_PROGRESS_FORMAT,
                        progress,
                        service.total
                    )
                )
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(
                    PendingIntent.getActivity(
                        service,
                        0,
                        Intent(
                            service,
                            SyncActivity::class.java,
                        ),
                        PendingIntent.FLAG_IMMUTABLE,
                    )
                )
                .setProgress(service.total, progress, false)

            val id = service.resources.getInteger(R.integer.SYNC_NOTIFICATION_ID)
            val notification = builder.build()
            service.startForegroundCompat(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)

            state.value = SyncState.Running(service.progress, service.total)
        }

        /**
         * First schedules UpdateCheckerWorkerJob, then sets Finished before stopping, so observers
         * get Finished while the service still exists. It then removes the notification, stops the
         * service and clears the worker reference.
         */
        private fun finishSync(service: SyncService) {

            UpdateCheckerWorkerJob.scheduleWork(service)

            state.value = SyncState.Finished
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
            service.stopSelf()
            service.syncThread = null
        }
    }
}
