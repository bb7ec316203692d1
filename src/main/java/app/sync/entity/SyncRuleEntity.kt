/*
 * Room row in the syncRules table that gives each phone number, unique through the index, one
 * ALWAYS_SYNC or NEVER_SYNC rule.
 */
package app.sync.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import app.sync.dao.SyncRuleDao

@Entity(
    tableName = "syncRules", indices = [
        Index(value = ["phoneNumber"], unique = true)
    ]
)
class SyncRuleEntity(
    @PrimaryKey(autoGenerate = true) private var id: Long,
    @ColumnInfo(name = "phoneNumber") private var phoneNumber: String,
    @ColumnInfo(name = "syncRule") private var syncRule: SyncRuleDao.SyncRule,
) {
    fun getId() = id

    fun getPhoneNumber() = phoneNumber

    fun getSyncRule() = syncRule

    companion object
}
