/*
 * Declares the Room database at schema version 3 over the MacroProfile and gamepad_profile tables.
 * It exposes one DAO per table and registers Converters for the column types Room cannot store
 * directly. The companion holds the manual steps from version 1 to 2 and from 2 to 3. hasColumn
 * lets the second step run on a table that already has the column it adds.
 */
package top.cydatec.android.client.data.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlin.io.use
import top.cydatec.android.client.data.dao.GamepadProfileDao
import top.cydatec.android.client.data.dao.MacroProfileDao
import top.cydatec.android.client.data.model.Converters
import top.cydatec.android.client.data.model.GamepadProfile
import top.cydatec.android.client.data.model.MacroProfile

/**
 * Raising this version requires a matching Migration; the two below cover 1 to 2 and 2 to 3.
 */
@Database(entities = [MacroProfile::class, GamepadProfile::class], version = 3)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun macroProfileDao(): MacroProfileDao
    abstract fun gamepadProfileDao(): GamepadProfileDao

    companion object {
        /**
         * Creates gamepad_profile with joyMiV2ConfigJson already included. A database upgraded
         * through this step therefore reaches version 2 already holding the column that
         * MIGRATION_2_3 adds.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `gamepad_profile` (
                        `id` TEXT NOT NULL PRIMARY KEY,
                        `name` TEXT NOT NULL,
                        `platform` TEXT NOT NULL,
                        `deviceVid` TEXT NOT NULL,
                        `devicePid` TEXT NOT NULL,
                        `isActive` INTEGER NOT NULL DEFAULT 0,
                        `createdAt` INTEGER NOT NULL,
                        `updatedAt` INTEGER NOT NULL,
                        `gamepadConfigJson` TEXT NOT NULL DEFAULT '[]',
                        `keyboardConfigJson` TEXT NOT NULL DEFAULT '[]',
                        `mouseConfigJson` TEXT NOT NULL DEFAULT '[]',
                        `mediaKeyConfigJson` TEXT NOT NULL DEFAULT '[]',
                        `touchConfigJson` TEXT NOT NULL DEFAULT '[]',
                        `sleepConfigJson` TEXT NOT NULL DEFAULT '{"discon":10,"con":30}',
                        `joyMiV2ConfigJson` TEXT NOT NULL DEFAULT '{}'
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * The column check comes first because SQLite rejects ADD COLUMN for a name the table
         * already has, which is the case after MIGRATION_1_2 above.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                if (!db.hasColumn("gamepad_profile", "joyMiV2ConfigJson")) {
                    db.execSQL("ALTER TABLE `gamepad_profile` ADD COLUMN `joyMiV2ConfigJson` TEXT NOT NULL DEFAULT '{}'")
                }
            }
        }

        private fun SupportSQLiteDatabase.hasColumn(tableName: String, columnName: String): Boolean {
            query("PRAGMA table_info(`$tableName`)").use { cursor ->
                while (cursor.moveToNext()) {
                    if (cursor.getString(1) == columnName) return true
                }
            }
            return false
        }
    }
}
