/*
 * Builds a map from phone number to contact details for contacts that carry WhatsApp profile data
 * rows. Phase one reads Data rows of that MIME type, keeps the numeric part before "@" in DATA1,
 * and groups those numbers by lookup key. Phase two walks contacts that have phone numbers and
 * emits one ContactEntry per number for every lookup key seen in phase one. Progress is reported
 * against the combined row count of both cursors. A set AtomicBoolean stops either phase early and
 * returns the partial map.
 */
package app.util

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import com.lb.contacts_sync.activities.fetch.FetchService
import java.util.concurrent.atomic.AtomicBoolean

object ContactFetcher {
    class ContactEntry {
        /**
         * Filled with the contact's lookup key, which lookupUri combines with contactId.
         */
        var lookupKey: String? = null
        var displayName: String? = null
        private var photoThumbUriString: String? = null
        var contactId: Long = 0
        var phoneNumber: String? = null
        var contactLabel: String? = null

        val lookupUri: Uri
            get() = ContactsContract.Contacts.getLookupUri(contactId, lookupKey)

        /**
         * Kept as a string and parsed on each read; it is null when the contact has no thumbnail.
         */
        val photoThumbUri: Uri?
            get() = photoThumbUriString?.let { Uri.parse(it) }

        fun setPhotoThumbUri(uri: String?) {
            photoThumbUriString = uri
        }

        override fun toString(): String {
            return super.toString()
        }
    }

    fun fetchContacts(
        context: Context,
        callback: FetchService.ProgressCallback?,
        cancelled: AtomicBoolean?
    ): FetchService.PhoneContactMap {
        val result = FetchService.PhoneContactMap()
        val resolver = context.contentResolver

        // Keyed by lookup key. The set collapses duplicate numbers when one contact has several
        // identical rows.
        val lookupKeyToPhones = HashMap<String, HashSet<String>>()

        var cursor = resolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.DATA1, ContactsContract.Data.LOOKUP_KEY),
            "mimetype = ?",
            arrayOf(WhatsAppPackages.getContactMimeType()),
            null
        )

        if (cursor == null || cursor.count == 0) {
            cursor?.close()
            return result
        }

        // Counts raw WhatsApp Data rows before any filtering, so it can exceed the final map size.
        result.count = cursor.count

        val contactCursor = context.contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
            ),
            "has_phone_number=?",
            arrayOf("1"),
            null
        )

        if (contactCursor == null) {
            cursor.close()
            return result
        }

        if (contactCursor.columnCount == 0 || cursor.columnCount == 0) {
            cursor.close()
            contactCursor.close()
            return result
        }

        // This is an upper bound. Step only advances for rows containing "@" and for matched
        // contacts, and only when a callback exists, so progress may finish below total.
        val total = cursor.count + contactCursor.count
        var step = 0

        val dataIdx = cursor.getColumnIndex(ContactsContract.Data.DATA1)
        val lookupIdx = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY)

        // Phase 1: extract phone numbers from JID data
        while (cursor.moveToNext()) {
            val raw = cursor.getString(dataIdx)
            val atIdx = raw.indexOf("@")
            if (atIdx >= 0) {
                val lookup = cursor.getString(lookupIdx)
                // For example, DATA1 "12345@x" yields "12345". An empty or non-numeric prefix is
                // skipped, though the row still counts for progress.
                val number = raw.substring(0, atIdx)
                if (number.isNotEmpty() && PhoneUtils.isNumeric(number)) {
                    lookupKeyToPhones.getOrPut(lookup) { HashSet() }.add(number)
                }

                // Cancellation is only checked on rows containing "@"; both cursors are closed
                // before returning.
                if (cancelled != null && cancelled.get()) {
                    cursor.close()
                    contactCursor.close()
                    return result
                }

                if (callback != null) {
                    callback.onProgress(step, total)
                    step++
                }
            }
        }

        cursor.close()

        // With no usable numbers, no contact can match, so phase two is skipped.
        if (lookupKeyToPhones.isEmpty()) {
            contactCursor.close()
            return result
        }

        // Phase 2: build phone-to-contact map
        val idIdx = contactCursor.getColumnIndex(ContactsContract.Contacts._ID)
        val nameIdx = contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
        val lookupKeyIdx = contactCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)
        val thumbIdx = contactCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)

        while (contactCursor.moveToNext()) {
            val lookupKey = contactCursor.getString(lookupKeyIdx)
            // Joining on lookup key links Contacts rows to the numbers gathered from Data rows.
            val phones = lookupKeyToPhones[lookupKey]

            if (phones != null) {
                val name = contactCursor.getString(nameIdx)
                val thumbUri = contactCursor.getString(thumbIdx)
                val id = contactCursor.getLong(idIdx)

                // If the same number belongs to two contacts, the one read later overwrites the
                // earlier entry in the map.
                for (phone in phones) {
                    val entry = ContactEntry()
                    entry.lookupKey = lookupKey
                    entry.displayName = name
                    entry.contactLabel = name
                    entry.setPhotoThumbUri(thumbUri)
                    entry.phoneNumber = phone
                    entry.contactId = id
                    result.phoneToContactInfoMap[phone] = entry
                }

                // Checked after this contact's entries are stored, so the returned partial map
                // includes them.
                if (cancelled != null && cancelled.get()) {
                    contactCursor.close()
                    return result
                }

                if (callback != null) {
                    callback.onProgress(step, total)
                    step++
                }
            }
        }

        contactCursor.close()
        return result
    }
}
