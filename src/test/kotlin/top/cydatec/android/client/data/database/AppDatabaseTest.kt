/*
 * Checks the Room database in two ways. Two tests leave a file at schema version 1 or 2 with plain
 * SQLite, then open it through the app's provider, so the migrations must carry rows across and
 * add the newer columns. The third uses an in-memory database to check how active profiles switch
 * per device and how one device's profiles are ordered. Each test closes its database in finally,
 * so the next test can delete and recreate the file.
 */
package top.cydatec.android.client.data.database

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import top.cydatec.android.client.data.model.GamepadProfile
import top.cydatec.android.client.data.model.MacroProfile
import top.cydatec.android.client.data.model.MacroStep

// The plain Application: these run the data layer alone, without the app's start-up.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The version 1 table, shared by both upgrade tests. macroSteps holds the steps as JSON text.
     */
    private val createMacroProfileV1 =
        "CREATE TABLE `MacroProfile` (`identifier` TEXT NOT NULL, `name` TEXT NOT NULL, `macroSteps` TEXT NOT NULL, PRIMARY KEY(`identifier`))"

    /** Writes the app's database file at an old version, as an older app would have left it. */
    private fun createOldDatabase(version: Int, create: (SupportSQLiteDatabase) -> Unit) {
        // Removes any file left by an earlier test, so onCreate runs at the requested version
        // instead of an existing file being opened.
        context.deleteDatabase("app_database")
        val helper = FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(context)
                .name("app_database")
                .callback(object : SupportSQLiteOpenHelper.Callback(version) {
                    override fun onCreate(db: SupportSQLiteDatabase) = create(db)
                    // Not reached, since the file is always new.
                    override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
                })
                .build()
        )
        // Opening for write creates the file and runs onCreate. Closing then lets Room open it and
        // run its migrations.
        helper.writableDatabase
        helper.close()
    }

    @Test
    fun upgradeFrom1KeepsMacroProfilesAndAddsGamepadProfiles() = runBlocking {
        createOldDatabase(1) { db ->
            db.execSQL(createMacroProfileV1)
            db.execSQL(
                "INSERT INTO MacroProfile VALUES (?, ?, ?)",
                arrayOf("m1", "Combo", """[{"stepStateList":[1,0],"stepTime":100}]""")
            )
        }
        // The test relies on this opening the file named app_database, found at version 1, so the
        // migrations run.
        val database = DatabaseModule.provideAppDatabase(context)
        try {
            // The JSON steps must come back as MacroStep objects, so text stored at version 1
            // stays readable after the upgrade.
            assertEquals(
                MacroProfile("m1", "Combo", listOf(MacroStep(listOf(1, 0), 100))),
                database.macroProfileDao().getById("m1")
            )
            val dao = database.gamepadProfileDao()
            // gamepad_profile did not exist at version 1, so a working insert shows the migration
            // created it. Its JoyMi V2 column reads back as {}.
            dao.insert(GamepadProfile(id = "g1", name = "P", platform = "joymi-v2", deviceVid = "1000", devicePid = "8952"))
            assertEquals("{}", dao.getProfileById("g1")?.joyMiV2ConfigJson)
        } finally {
            database.close()
        }
    }

    @Test
    fun upgradeFrom2AddsTheJoyMiV2ColumnToExistingRows() = runBlocking {
        createOldDatabase(2) { db ->
            db.execSQL(createMacroProfileV1)
            db.execSQL(
                "CREATE TABLE `gamepad_profile` (`id` TEXT NOT NULL PRIMARY KEY, `name` TEXT NOT NULL, " +
                    "`platform` TEXT NOT NULL, `deviceVid` TEXT NOT NULL, `devicePid` TEXT NOT NULL, " +
                    "`isActive` INTEGER NOT NULL DEFAULT 0, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, " +
                    "`gamepadConfigJson` TEXT NOT NULL, `keyboardConfigJson` TEXT NOT NULL, `mouseConfigJson` TEXT NOT NULL, " +
                    "`mediaKeyConfigJson` TEXT NOT NULL, `touchConfigJson` TEXT NOT NULL, `sleepConfigJson` TEXT NOT NULL)"
            )
            // The row is active (1), has createdAt 5 and updatedAt 6, and has no JoyMi V2 column
            // yet.
            db.execSQL(
                "INSERT INTO gamepad_profile VALUES (?, ?, ?, ?, ?, 1, 5, 6, '[]', '[]', '[]', '[]', '[]', '{}')",
                arrayOf("g1", "Old", "joymi", "1000", "2001")
            )
        }
        val database = DatabaseModule.provideAppDatabase(context)
        try {
            // Found through the active query, so the upgrade kept isActive as well as the name.
            val profile = database.gamepadProfileDao().getActiveProfile("joymi", "1000", "2001")
            assertEquals("Old", profile?.name)
            // Rows that predate the column are filled with {}.
            assertEquals("{}", profile?.joyMiV2ConfigJson)
        } finally {
            database.close()
        }
    }

    @Test
    fun activeProfileSwitchAndDeviceListOrder() = runBlocking {
        val database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        try {
            val dao = database.gamepadProfileDao()
            dao.insert(GamepadProfile(id = "a", name = "A", platform = "joymi", deviceVid = "1000", devicePid = "2001", isActive = true, updatedAt = 1))
            dao.insert(GamepadProfile(id = "b", name = "B", platform = "joymi", deviceVid = "1000", devicePid = "2001", updatedAt = 2))
            // c shares the platform and VID but has PID 2000, so it belongs to another device.
            dao.insert(GamepadProfile(id = "c", name = "C", platform = "joymi", deviceVid = "1000", devicePid = "2000", isActive = true))

            // Clears only the 1000/2001 device: a stops being active while c keeps its flag.
            dao.clearActiveProfile("joymi", "1000", "2001")
            assertNull(dao.getActiveProfile("joymi", "1000", "2001"))
            // Activates b by ID alone. a was cleared first, so b is the only active profile for
            // its device.
            dao.setActiveProfile("b")

            assertEquals("b", dao.getActiveProfile("joymi", "1000", "2001")?.id)
            assertEquals("c", dao.getActiveProfile("joymi", "1000", "2000")?.id)
            // b, now active and with updatedAt 2, is listed before a with updatedAt 1. c is left
            // out by its PID.
            assertEquals(listOf("b", "a"), dao.getProfilesByDevice("joymi", "1000", "2001").first().map { it.id })
        } finally {
            database.close()
        }
    }
}
