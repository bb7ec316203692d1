/*
 * Lazily builds one Room database for the process. The check outside the lock skips locking once
 * the database exists, and the second check inside the lock stops two threads from both building
 * it.
 */
package com.lb.contacts_sync.db.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import app.sync.dao.FileTimestampDao
import app.sync.dao.SyncRuleConverter
import app.sync.dao.SyncRuleDao
import app.sync.dao.TrackerDbMigrator
import app.sync.entity.FileTimestampEntity
import app.sync.entity.SyncRuleEntity

@Database(entities = [FileTimestampEntity::class, SyncRuleEntity::class], version = 1, exportSchema = false)
@TypeConverters(SyncRuleConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun getFileTimestampDao(): FileTimestampDao
    abstract fun getSyncRuleDao(): SyncRuleDao
    companion object {
        @Volatile
        private var instance: AppDatabase? = null
        fun getDatabase(someContext: Context):AppDatabase{
            // Uses the application context so the singleton keeps no activity alive.
            val context: Context = someContext.applicationContext ?: someContext
            instance?.let { return it }
            synchronized(AppDatabase::class.java){
                instance?.let { return it }
                val database = Room.databaseBuilder(context, AppDatabase::class.java, "app_db.db").build()
                // Migration runs before the instance is stored, so later callers get a migrated
                // database.
                TrackerDbMigrator.migrateFromLegacy(context, database)
                instance = database
                return database
            }
        }
    }
}
