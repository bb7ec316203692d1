/*
 * Room DAO for the fileTimestamps table. getTimestampMap loads every row into a map from phone
 * number to FileTimestampData, so callers can compare snapshots. upsertMap writes such a map back,
 * and deleteByPhoneNumbers removes rows by number. Writes depend on REPLACE together with the
 * unique phoneNumber index: inserting a number that is already stored replaces its row rather than
 * adding a second one.
 */
package app.sync.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.sync.entity.FileTimestampEntity
import app.sync.model.FileTimestampData
import app.util.forEachChunk

@Dao
abstract class FileTimestampDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(fileTimestamp: FileTimestampEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(timeStampEntities: Collection<FileTimestampEntity>)

    // Deletes in chunks of 999 to stay within SQLite's bound-parameter limit.
    open fun deleteByPhoneNumbers(phoneNumbers: Collection<String>): Unit {
        // toList gives the chunking helper an ordered list; each chunk becomes one deleteRows
        // call.
        phoneNumbers.toList().forEachChunk(999, ::deleteChunk)
    }

    @Query("delete from fileTimestamps where phoneNumber in (:phoneNumbers)")
    protected abstract fun deleteRows(phoneNumbers: Collection<String>): Int

    private fun deleteChunk(chunk: List<String>): Int = deleteRows(chunk)

    @Query("select * from fileTimestamps")
    abstract fun getAll(): List<FileTimestampEntity>

    /**
     * The map is pre-sized to the row count. The unique index guarantees one row per phone number,
     * so no entry overwrites another.
     */
    fun getTimestampMap(): HashMap<String, FileTimestampData> {
        return with(getAll()) {
            HashMap<String, FileTimestampData>(size).also { map ->
                forEach { entity ->
                    map[entity.getPhoneNumber()] =
                        FileTimestampData(
                            id = entity.getId(),
                            phoneNumber = entity.getPhoneNumber(),
                            timeStamp = entity.getTimestamp(),
                            fileSize = entity.getFileSize(),
                            md5CheckSum = entity.getMd5CheckSum()
                        )
                }
            }
        }
    }

    open fun upsertMap(map: Map<String, FileTimestampData>) {
        when {
            // An empty map returns early, so insertAll is never called with nothing to insert.
            map.isEmpty() -> return
            else -> insertAll(map.values.map {
                with(it) {
                    // The model's id is dropped. id 0 makes Room generate a new key, and the
                    // REPLACE conflict on phoneNumber swaps out any existing row for that number.
                    FileTimestampEntity(
                        id = 0,
                        phoneNumber = getPhoneNumber(),
                        timestamp = getTimeStamp(),
                        fileSize = getFileSize(),
                        md5CheckSum = getMd5CheckSum()
                    )
                }
            })
        }
    }
}
