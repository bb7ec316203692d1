/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which does not run
 * under Robolectric. It is not in the app's manifest: the tests and the README's start command
 * register it. Contacts, raw contacts and data rows live in SQLite tables. Data is read through a
 * view that adds the row's contact id, lookup key, display name and account type; contacts through
 * a view that adds has_phone_number and photo_thumb_uri (set when the contact has a Photo row with
 * a thumbnail). Projection, selection, arguments and sort order go to SQLite as given. A contact's
 * photo (contacts/#/photo, contacts/lookup/.../photo) is its Photo row's thumbnail blob; a raw
 * contact's display photo (raw_contacts/#/display_photo) is the file display_photos/<raw contact id>
 * in this provider's files dir, replaced on each write. photo_dimensions gives typical sizes.
 */
package com.lb.contacts_sync.standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.DisplayPhoto
import java.io.File
import java.io.FileNotFoundException

class ContactsProviderStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT)")
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_type TEXT, account_name TEXT)")
        db.execSQL(
            "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, " +
                    "is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0, data15 BLOB)"
        )
        db.execSQL(
            "CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id, raw_contacts.account_type, " +
                    "contacts.lookup, contacts.display_name FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id " +
                    "JOIN contacts ON raw_contacts.contact_id = contacts._id"
        )
        db.execSQL(
            "CREATE VIEW view_contacts AS SELECT contacts.*, CAST(EXISTS (SELECT 1 FROM view_data WHERE contact_id = contacts._id " +
                    "AND mimetype = '${Phone.CONTENT_ITEM_TYPE}') AS INTEGER) AS has_phone_number, " +
                    "CASE WHEN EXISTS (SELECT 1 FROM view_data WHERE contact_id = contacts._id AND mimetype = '${Photo.CONTENT_ITEM_TYPE}' " +
                    "AND data15 IS NOT NULL) THEN '${ContactsContract.Contacts.CONTENT_URI}/' || contacts._id || '/photo' END AS photo_thumb_uri " +
                    "FROM contacts"
        )
        return true
    }

    /**
     * The table or view a uri reads, and the condition (with its arguments) the uri itself adds.
     */
    private class Target(val table: String, val where: String?, val args: List<String>)

    private fun target(uri: Uri, forWrite: Boolean): Target {
        val segments = uri.pathSegments
        return when (matcher.match(uri)) {
            DATA -> Target(if (forWrite) "data" else "view_data", null, emptyList())
            DATA_ID -> Target(if (forWrite) "data" else "view_data", "_id = ?", listOf(segments[1]))
            RAW_CONTACTS -> Target("raw_contacts", null, emptyList())
            RAW_CONTACT_ID -> Target("raw_contacts", "_id = ?", listOf(segments[1]))
            CONTACTS -> Target(if (forWrite) "contacts" else "view_contacts", null, emptyList())
            CONTACT_PHOTO -> Target("view_data", "contact_id = ? AND mimetype = ?", listOf(segments[1], Photo.CONTENT_ITEM_TYPE))
            LOOKUP_PHOTO -> Target("view_data", "lookup = ? AND mimetype = ?", listOf(segments[2], Photo.CONTENT_ITEM_TYPE))
            else -> throw IllegalArgumentException("Unknown uri $uri")
        }
    }

    private fun where(target: Target, selection: String?): String? =
        listOfNotNull(target.where, selection?.let { "($it)" }).joinToString(" AND ").ifEmpty { null }

    private fun args(target: Target, selectionArgs: Array<out String>?): Array<String> =
        (target.args + selectionArgs.orEmpty()).toTypedArray()

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        if (matcher.match(uri) == PHOTO_DIMENSIONS) {
            return MatrixCursor(arrayOf(DisplayPhoto.THUMBNAIL_MAX_DIM, DisplayPhoto.DISPLAY_MAX_DIM)).apply {
                addRow(arrayOf(96, 720))
            }
        }
        val target = target(uri, false)
        @Suppress("UNCHECKED_CAST")
        return db.query(target.table, projection as Array<String>?, where(target, selection), args(target, selectionArgs), null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = db.insertOrThrow(target(uri, true).table, null, values)
        return ContentUris.withAppendedId(uri, id)
    }

    /**
     * Writes to data go through the view, so a selection may name its columns (such as lookup).
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val target = target(uri, true)
        val where = where(target, selection)
        if (target.table != "data") return db.update(target.table, values, where, args(target, selectionArgs))
        return db.update("data", values, "_id IN (SELECT _id FROM view_data${where?.let { " WHERE $it" } ?: ""})", args(target, selectionArgs))
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val target = target(uri, true)
        return db.delete(target.table, where(target, selection), args(target, selectionArgs))
    }

    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        DATA -> ContactsContract.Data.CONTENT_TYPE
        RAW_CONTACTS -> ContactsContract.RawContacts.CONTENT_TYPE
        RAW_CONTACT_ID -> ContactsContract.RawContacts.CONTENT_ITEM_TYPE
        CONTACTS -> ContactsContract.Contacts.CONTENT_TYPE
        CONTACT_PHOTO, LOOKUP_PHOTO, DISPLAY_PHOTO -> "image/jpeg"
        else -> null
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (matcher.match(uri) == DISPLAY_PHOTO) {
            val file = File(context!!.filesDir, "display_photos/${uri.pathSegments[1]}")
            if (!mode.contains('w')) return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            file.parentFile!!.mkdirs()
            return ParcelFileDescriptor.open(
                file,
                ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE
            )
        }
        // a contact's thumbnail is handed out as a copy of its blob in the cache dir
        val thumbnail = query(uri, arrayOf(Photo.PHOTO), null, null, null).use {
            if (it.moveToFirst()) it.getBlob(0) else null
        } ?: throw FileNotFoundException("No photo for $uri")
        val file = File(context!!.cacheDir, "thumbnails/${uri.path!!.replace('/', '_')}")
        file.parentFile!!.mkdirs()
        file.writeBytes(thumbnail)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    private companion object {
        const val DATA = 1
        const val DATA_ID = 2
        const val RAW_CONTACTS = 3
        const val RAW_CONTACT_ID = 4
        const val DISPLAY_PHOTO = 5
        const val CONTACTS = 6
        const val CONTACT_PHOTO = 7
        const val LOOKUP_PHOTO = 8
        const val PHOTO_DIMENSIONS = 9

        val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            val authority = ContactsContract.AUTHORITY
            addURI(authority, "data", DATA)
            addURI(authority, "data/#", DATA_ID)
            addURI(authority, "raw_contacts", RAW_CONTACTS)
            addURI(authority, "raw_contacts/#", RAW_CONTACT_ID)
            addURI(authority, "raw_contacts/#/display_photo", DISPLAY_PHOTO)
            addURI(authority, "contacts", CONTACTS)
            addURI(authority, "contacts/#/photo", CONTACT_PHOTO)
            addURI(authority, "contacts/lookup/*/photo", LOOKUP_PHOTO)
            addURI(authority, "contacts/lookup/*/#/photo", LOOKUP_PHOTO)
            addURI(authority, "photo_dimensions", PHOTO_DIMENSIONS)
        }
    }
}
