/*
 * Room converters that store a SyncRule as its enum constant name.
 */
package app.sync.dao

import androidx.room.TypeConverter

class SyncRuleConverter {
    @TypeConverter
    fun fromSyncRule(value: SyncRuleDao.SyncRule): String {
        return value.name
    }

    @TypeConverter
    fun toSyncRule(value: String): SyncRuleDao.SyncRule {
        // valueOf throws IllegalArgumentException for a stored name with no matching constant.
        return SyncRuleDao.SyncRule.valueOf(value)
    }
}
