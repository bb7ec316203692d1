/*
 * The service FetchActivity binds for a fetch of WhatsApp's profile photos, plus the state the
 * fetch shares with the other screens and jobs: the fetch state LiveData, the cached phone-number
 * map of the device contacts, the folder of fetched high-quality photos (one file per phone
 * number, named <phoneNumber>.<ext>) and a reader for WhatsApp's photo files. The shared state
 * lives in the companion, so it can be read without binding.
 * Creating the service starts the fetch on a worker thread: ContactFetcher reads the contacts
 * (Scanning), WhatsApp's thumbnails tell which numbers have a profile picture (GettingThumbs),
 * and for each of those WhatsApp's profile-photo activity is opened, its traffic is waited out
 * with pollUsage, and the full-size picture is copied as root from WhatsApp's Profile Pictures
 * folder (Progress). The copied files' timestamps, sizes and MD5 checksums are then stored
 * (Finished). Destroying the service, which happens when its last screen unbinds, cancels the
 * fetch, and the state goes back to Idle.
 */
package com.lb.contacts_sync.activities.fetch

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.MutableLiveData
import app.sync.model.FileTimestampData
import app.util.ContactFetcher
import app.util.NetworkUsageTracker
import app.util.TimeoutConfig
import app.util.WhatsAppPackages
import com.lb.contacts_sync.db.room.AppDatabase
import shell.ShellCommand
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class FetchService : LifecycleService() {

    /**
     * Set when the service is destroyed; ContactFetcher and pollUsage take it, and the worker
     * checks it before each contact.
     */
    private val cancelled = AtomicBoolean(false)

    override fun onCreate() {
        super.onCreate()
        stateStatic.value = SyncState.Scanning(0, 0)
        Thread { fetchPhotos() }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelled.set(true)
    }

    /**
     * Binding only keeps the service alive while a screen holds it; the binder carries nothing.
     */
    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return Binder()
    }

    /**
     * Does the whole fetch on the worker thread and publishes each step with postValue. A
     * cancelled fetch ends in Idle; the photos copied before the cancel stay, with their
     * timestamps.
     */
    private fun fetchPhotos() {
        val contactMap = ContactFetcher.fetchContacts(this, object : ProgressCallback {
            override fun onProgress(progress: Int, total: Int) {
                stateStatic.postValue(SyncState.Scanning(progress, total))
            }
        }, cancelled)
        contactMapStatic = contactMap
        if (cancelled.get()) {
            stateStatic.postValue(SyncState.Idle)
            return
        }
        stateStatic.postValue(SyncState.GettingThumbs)
        // a number without a thumbnail has no profile picture to fetch
        val phoneNumbers = loadWhatsAppContacts(this, contactMap.phoneToContactInfoMap.keys).keys.sorted()
        val fetched = HashMap<String, FileTimestampData>()
        val hqPhotosFolder = File(getHqPhotosPath(this)).apply { mkdirs() }
        for ((index, phoneNumber) in phoneNumbers.withIndex()) {
            if (cancelled.get()) break
            stateStatic.postValue(SyncState.Progress(index, phoneNumbers.size))
            openProfilePhoto(phoneNumber)
            NetworkUsageTracker.pollUsage(
                this, WhatsAppPackages.packageName, POLL_INTERVAL_MS, TimeoutConfig.getTimeoutMillis(this), cancelled
            )
            if (cancelled.get()) break
            copyProfilePicture(phoneNumber, hqPhotosFolder)?.let { fetched[phoneNumber] = it }
        }
        AppDatabase.getDatabase(this).getFileTimestampDao().upsertMap(fetched)
        if (cancelled.get()) {
            stateStatic.postValue(SyncState.Idle)
            return
        }
        stateStatic.postValue(SyncState.Finished)
    }

    /**
     * Opens the contact in the WhatsApp activity that findWhatsAppActivity found, which makes
     * WhatsApp download the full-size picture.
     */
    private fun openProfilePhoto(phoneNumber: String) {
        val activity = WhatsAppPackages.profilePhotoActivity.ifEmpty { WhatsAppPackages.contactInfoActivity }
        val intent = Intent().setComponent(ComponentName.unflattenFromString(activity))
            .putExtra("jid", "$phoneNumber@s.whatsapp.net")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    /**
     * Copies, through a root shell, the newest picture of the number in WhatsApp's Profile
     * Pictures folder (named like its avatars, e.g. "12345.jpg" or "12345@s.whatsapp.net.jpg")
     * to the photos folder as <phoneNumber>.<extension>. Returns the picture's modification time,
     * size and MD5 checksum, or null when there is no picture or the copy failed.
     */
    private fun copyProfilePicture(phoneNumber: String, hqPhotosFolder: File): FileTimestampData? {
        val folder = WhatsAppPackages.getProfilePicturesDir(this)
        // one line per file: modification time in seconds, size in bytes, path
        val newest = ShellCommand.create("stat -c '%Y %s %n' '$folder$phoneNumber'[.@]* 2>/dev/null").execute()
            .map { it.split(' ', limit = 3) }
            .filter { it.size == 3 && it[0].toLongOrNull() != null && it[1].toLongOrNull() != null }
            .maxByOrNull { it[0].toLong() } ?: return null
        val path = newest[2]
        val target = File(hqPhotosFolder, "$phoneNumber.${File(path).extension}")
        // the copy is made readable for the app, since root owns it
        val md5 = ShellCommand.create("cp '$path' '$target'", "chmod 644 '$target'", "md5sum '$path'").execute()
            .lastOrNull()?.substringBefore(' ')?.takeIf { it.length == 32 }
        if (!target.exists()) return null
        return FileTimestampData(0, phoneNumber, newest[0].toLong() * 1000, newest[1].toLong(), md5)
    }

    /**
     * A fetch goes Scanning (reading the device contacts) -> GettingThumbs -> Progress (fetching
     * photo index of total) -> Finished; Idle is the state before and after.
     */
    sealed class SyncState {
        class Scanning(val index: Int, val total: Int) : SyncState()
        data object GettingThumbs : SyncState()
        class Progress(val index: Int, val total: Int) : SyncState()
        data object Idle : SyncState()
        data object Finished : SyncState()
    }

    interface ProgressCallback {
        fun onProgress(progress: Int, total: Int)
    }

    /**
     * What ContactFetcher found: count is the number of WhatsApp data rows read, and the map
     * holds one entry per phone number.
     */
    class PhoneContactMap {
        var count: Int = 0
        val phoneToContactInfoMap = HashMap<String, ContactFetcher.ContactEntry>()
    }

    companion object {
        /**
         * How often pollUsage compares WhatsApp's traffic while it loads a picture.
         */
        private const val POLL_INTERVAL_MS = 500L

        val stateStatic = MutableLiveData<SyncState?>(SyncState.Idle)

        /**
         * The contacts of the last fetch, kept for the sync; null before a fetch and after reset.
         */
        var contactMapStatic: PhoneContactMap? = null

        fun getHqPhotosPath(context: Context): String = File(context.filesDir, "hqPhotos").absolutePath

        /**
         * Reads, through a root shell (the folder is private to WhatsApp), the modification time
         * and size of WhatsApp's avatar file of each given phone number. A file's number is its
         * name up to the first "@" or ".", so "12345@s.whatsapp.net.j" and "12345.jpg" both give
         * "12345". When a number has several files, the newest (then the largest) one counts.
         * Numbers without a file are left out.
         */
        fun loadWhatsAppContacts(context: Context, phoneNumbers: Set<String>): Map<String, FileTimestampData> {
            val result = HashMap<String, FileTimestampData>()
            val folder = WhatsAppPackages.getAvatarsDir(context)
            // one line per file: modification time in seconds, size in bytes, path
            for (line in ShellCommand.create("stat -c '%Y %s %n' '$folder'* 2>/dev/null").execute()) {
                val parts = line.split(' ', limit = 3)
                val timeStamp = (parts[0].toLongOrNull() ?: continue) * 1000
                val fileSize = parts.getOrNull(1)?.toLongOrNull() ?: continue
                val phoneNumber = File(parts.getOrNull(2) ?: continue).name.substringBefore('@').substringBefore('.')
                if (phoneNumber !in phoneNumbers) continue
                val other = result[phoneNumber]
                if (other == null || timeStamp > other.getTimeStamp() ||
                    (timeStamp == other.getTimeStamp() && fileSize > other.getFileSize())
                ) {
                    result[phoneNumber] = FileTimestampData(0, phoneNumber, timeStamp, fileSize, null)
                }
            }
            return result
        }
    }
}
