/*
 * Room database holding the widget's task and habit tables at schema version 2, shared as one
 * lazily built instance. getDatabase builds it on the first call from the application context,
 * using double-checked locking over a volatile field. MIGRATION_1_2 is applied when an older
 * version-1 file is opened.
 */
package ru.alterex.planner.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import widgetdao.HabitDao
import widgetdao.HabitEntity
import widgetdao.TaskDao
import widgetdao.TaskEntity

@Database(entities = [TaskEntity::class, HabitEntity::class], version = 2)
abstract class AppWidgetDatabase : RoomDatabase() {

    abstract fun getTaskDao(): TaskDao

    abstract fun getHabitDao(): HabitDao

    companion object {
        @Volatile
        private var instance: AppWidgetDatabase? = null

        /**
         * Adds three nullable text columns to tasks, and existing rows get NULL in each of them.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE tasks ADD COLUMN next_date TEXT")
                db.execSQL("ALTER TABLE tasks ADD COLUMN time TEXT")
                db.execSQL("ALTER TABLE tasks ADD COLUMN weekday TEXT")
            }
        }

        /**
         * Although the return type is nullable, instance is assigned under the lock before the
         * return, so every call gets the same built database.
         */
        fun getDatabase(context: Context): AppWidgetDatabase? {
            if (instance == null) {
                // Checked again inside the lock, so a thread that waited keeps the built instance.
                synchronized(AppWidgetDatabase::class.java) {
                    instance = instance ?: Room.databaseBuilder(
                        context.applicationContext,
                        AppWidgetDatabase::class.java, "AppWidgetData"
                    )
                        .addMigrations(MIGRATION_1_2)
                        .build()
                }
            }
            return instance
        }
    }
}
