/*
 * Declares the Room database for the activities, samples and exclusions tables at schema version
 * 1, with enum columns mapped through Converters, and gives a single entry point that builds it in
 * write-ahead-logging mode.
 */
package altetra.andplay.eu.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * The app's local Room database, opened in write-ahead-logging mode.
 */
@Database(
    entities = [ActivityEntity::class, SampleEntity::class, ExclusionEntity::class],
    version = 1,
    exportSchema = true,
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    internal abstract fun activityDao(): ActivityDao

    companion object {
        /** Default database file name. */
        const val DATABASE_NAME = "altetra.db"

        /**
         * Passing applicationContext keeps the database from holding a shorter-lived context such
         * as an Activity; a different name opens a separate database file.
         */
        fun open(context: Context, name: String = DATABASE_NAME): AppDatabase =
            Room.databaseBuilder(
                context.applicationContext, AppDatabase::class.java, name
            ).setJournalMode(JournalMode.WRITE_AHEAD_LOGGING).build()
    }
}
