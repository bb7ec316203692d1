/*
 * Copies data from the legacy SQLite database "FilesTimestampTracker" into the Room database, then
 * deletes the legacy file. Sync rules are copied first and file timestamps second, each row
 * through its DAO's REPLACE insert. The database is deleted only after both copies finish. If a
 * step throws, the legacy file survives and the next call repeats the copy; rows that were already
 * inserted are simply replaced by phone number.
 */
package app.sync.dao

import android.content.Context
import app.sync.entity.FileTimestampEntity
import app.sync.entity.SyncRuleEntity
import com.lb.contacts_sync.db.room.AppDatabase

internal object TrackerDbMigrator {
    fun migrateFromLegacy(context: Context, appDatabase: AppDatabase) {
        val databaseNames = context.databaseList()
        // Checking databaseList first keeps openOrCreateDatabase from creating an empty legacy
        // file when there is nothing to migrate.
        if ("FilesTimestampTracker" in databaseNames) {
            val db = context.openOrCreateDatabase("FilesTimestampTracker", Context.MODE_PRIVATE, null)
            db.query("syncRules", null, null, null, null, null, null).use { cursor ->
                val phoneNumberColumnIndex = cursor.getColumnIndex("phoneNumber")
                val ruleNumberColumnIndex = cursor.getColumnIndex("ruleNumber")
                val syncRuleDao = appDatabase.getSyncRuleDao()
                while (cursor.moveToNext()) {
                    syncRuleDao.insert(
                        SyncRuleEntity(
                            id = 0L,
                            phoneNumber = cursor.getString(phoneNumberColumnIndex),
                            syncRule = if (cursor.getInt(ruleNumberColumnIndex) == 1)
                                SyncRuleDao.SyncRule.NEVER_SYNC else SyncRuleDao.SyncRule.ALWAYS_SYNC,
                        )
                    )
                }
            }
            db.query("thumbsTimeStamps", null, null, null, null, null, null).use { cursor ->
                val phoneNumberColumnIndex = cursor.getColumnIndex("phoneNumber")
                val timestampColumnIndex = cursor.getColumnIndex("timestamp")
                // getColumnIndex returns -1 for a missing column. Legacy tables without fileSize
                // or md5CheckSum then get 0 and null, which FileTimestampData.isChangedFrom treats
                // as unknown rather than changed.
                val fileSizeColumnIndex = cursor.getColumnIndex("fileSize")
                val md5CheckSumColumnIndex = cursor.getColumnIndex("md5CheckSum")
                val fileTimestampDao = appDatabase.getFileTimestampDao()
                while (cursor.moveToNext()) {
                    fileTimestampDao.insert(
                        FileTimestampEntity(
                            id = 0L,
                            phoneNumber = cursor.getString(phoneNumberColumnIndex),
                            timestamp = cursor.getLong(timestampColumnIndex),
                            fileSize = if (fileSizeColumnIndex == -1) 0L else cursor.getLong(fileSizeColumnIndex),
                            md5CheckSum = if (md5CheckSumColumnIndex == -1) null else cursor.getString(
                                md5CheckSumColumnIndex
                            ),
                        )
                    )
                }
            }
            db.close()
            // Runs only after both tables were read, so the presence check above fails on later
            // calls.
            context.deleteDatabase("FilesTimestampTracker")
        }
    }
}
