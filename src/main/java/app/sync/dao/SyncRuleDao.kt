/*
 * Room DAO for per-phone-number sync rules. getSyncRuleMap loads every rule into a lookup map.
 * setSyncRule and setSyncRules upsert through a REPLACE insert, so the unique phoneNumber index
 * leaves at most one rule per number.
 */
package app.sync.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.sync.entity.SyncRuleEntity

@Dao
abstract class SyncRuleDao {
    @Query("select * from syncRules")
    abstract fun getAllSyncRules(): List<SyncRuleEntity>

    fun getSyncRuleMap(): HashMap<String, SyncRule> {
        val syncRules = getAllSyncRules()
        val map = HashMap<String, SyncRule>()
        for (entity in syncRules) {
            map[entity.getPhoneNumber()] = entity.getSyncRule()
        }
        return map
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(syncRule: SyncRuleEntity)

    /**
     * id 0 lets Room generate the key; an existing row for the same number is replaced, not
     * duplicated.
     */
    fun setSyncRule(phoneNumber: String, syncRule: SyncRule) {
        insert(
            SyncRuleEntity(
                id = 0,
                phoneNumber = phoneNumber,
                syncRule = syncRule
            )
        )
    }

    /**
     * Each entry issues its own insert, so a failure part way keeps the rules written before it.
     */
    open fun setSyncRules(phoneToSyncRuleMap: HashMap<String, SyncRule>) {
        phoneToSyncRuleMap.forEach { (phoneNumber, syncRule) ->
            setSyncRule(phoneNumber = phoneNumber, syncRule = syncRule)
        }
    }

    enum class SyncRule {
        ALWAYS_SYNC,
        NEVER_SYNC,
    }
}
