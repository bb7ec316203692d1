/*
 * Holds what was last recorded for one phone number's file: timestamp, size and optional MD5
 * checksum. isChangedFrom compares two such snapshots and reports a change only when the newer one
 * also has concrete evidence of different content.
 */
package app.sync.model

class FileTimestampData(
    private val id: Long,
    private val phoneNumber: String,
    private val timeStamp: Long,
    private val fileSize: Long,
    private val md5CheckSum: String?
) {

    fun getFileSize() = fileSize

    fun getMd5CheckSum() = md5CheckSum

    fun getPhoneNumber() = phoneNumber

    fun getTimeStamp() = timeStamp

    /**
     * A newer timestamp alone is not enough. For example, timestamps 200 vs 100 with sizes 500 vs
     * 0 give an inconclusive size, because 0 counts as unknown; checksums "a" vs "b" then decide,
     * so the result is true. Equal or older timestamps always give false.
     */
    fun isChangedFrom(other: FileTimestampData): Boolean {
        return when {
            timeStamp > other.timeStamp -> {
                when {
                    // In-case we couldn't obtain a file size, or it hadn't changed it is inconclusive.
                    fileSize != 0L && other.fileSize != 0L && fileSize != other.fileSize -> true

                    // In-case we couldn't obtain a checksum, or it hadn't changed it is inconclusive.
                    md5CheckSum != null && other.md5CheckSum != null && md5CheckSum != other.md5CheckSum -> true
                    else -> false
                }
            }
            else -> false
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FileTimestampData) return false

        if (id != other.id) return false
        if (phoneNumber != other.phoneNumber) return false
        if (timeStamp != other.timeStamp) return false
        if (fileSize != other.fileSize) return false
        if (md5CheckSum != other.md5CheckSum) return false

        return true
    }

    /**
     * Hashing only id stays consistent with equals, since equal objects always share the same id.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return "FileTimeStampData(id=$id, phoneNumber='$phoneNumber', timeStamp=$timeStamp, fileSize=$fileSize, md5CheckSum=$md5CheckSum)"
    }
}
