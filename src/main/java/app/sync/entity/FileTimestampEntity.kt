/*
 * Room row in the fileTimestamps table that keeps one file record per phone number.
 * FileTimestampDao converts these rows to and from FileTimestampData. Unlike that class, equals
 * and hashCode here cover every column.
 */
package app.sync.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Because phoneNumber is unique, a REPLACE insert for a number that is already stored removes the
 * old row. With id 0, the new row gets a freshly generated id.
 */
@Entity(
    tableName = "fileTimestamps", indices = [
        Index(value = ["phoneNumber"], unique = true)
    ]
)
class FileTimestampEntity(
    @PrimaryKey(autoGenerate = true) private var id: Long,
    @ColumnInfo(name = "phoneNumber") private var phoneNumber: String,
    @ColumnInfo(name = "timestamp") private var timestamp: Long,
    @ColumnInfo(name = "fileSize") private var fileSize: Long,
    @ColumnInfo(name = "md5CheckSum") private var md5CheckSum: String?
) {
    fun getFileSize() = fileSize

    fun getId() = id

    fun getMd5CheckSum() = md5CheckSum

    fun getPhoneNumber() = phoneNumber

    fun getTimestamp() = timestamp

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FileTimestampEntity) return false

        if (id != other.id) return false
        if (phoneNumber != other.phoneNumber) return false
        if (timestamp != other.timestamp) return false
        if (fileSize != other.fileSize) return false
        if (md5CheckSum != other.md5CheckSum) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + phoneNumber.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + fileSize.hashCode()
        // A missing checksum contributes 0, so null and non-null checksums hash differently.
        result = 31 * result + (md5CheckSum?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "FileTimestampEntity(id=$id, phoneNumber=$phoneNumber, timestamp=$timestamp, fileSize=$fileSize, md5CheckSum=$md5CheckSum)"
    }

    companion object
}
