/*
 * The service FetchActivity binds for a fetch of WhatsApp's profile photos, plus the state the
 * fetch shares with the other screens and jobs: the fetch state LiveData, the cached phone-number
 * map of the device contacts, the folder of fetched high-quality photos (one file per phone
 * number, named <phoneNumber>.<ext>) and a reader for WhatsApp's photo files. The shared state
 * lives in the companion, so it can be read without binding.
 */
package com.lb.contacts_sync.activities.fetch

import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.MutableLiveData
import app.sync.model.FileTimestampData
import app.util.ContactFetcher
import app.util.WhatsAppPackages
import shell.ShellCommand
import java.io.File

class FetchService : LifecycleService() {

    /**
     * Binding only keeps the service alive while a screen holds it; the binder carries nothing.
     */
    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return Binder()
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
