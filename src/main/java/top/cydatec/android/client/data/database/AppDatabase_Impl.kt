/*
 * Implements AppDatabase for Room at runtime. It builds each DAO implementation lazily and
 * supplies an open delegate that creates or drops the two tables on a fresh database and checks
 * the actual schema against the expected one on open. It also declares the table set that the
 * invalidation tracker watches and that clearAllTables empties. The table definitions in
 * createAllTables and the column maps in onValidateSchema describe the same schema, so a change to
 * either must be matched in the other and in the Migrations of AppDatabase. It has no
 * auto-migrations.
 */
package top.cydatec.android.client.data.database

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.DBUtil
import androidx.room.util.TableInfo
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass
import top.cydatec.android.client.data.dao.GamepadProfileDao
import top.cydatec.android.client.data.dao.GamepadProfileDao_Impl
import top.cydatec.android.client.data.dao.MacroProfileDao
import top.cydatec.android.client.data.dao.MacroProfileDao_Impl

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * The lazy delegate creates the DAO implementation on the first macroProfileDao() call and
   * returns that same instance afterwards; Kotlin's default lazy mode is synchronized.
   */
  private val _macroProfileDao: Lazy<MacroProfileDao> = lazy {
    MacroProfileDao_Impl(this as RoomDatabase)
  }

  private val _gamepadProfileDao: Lazy<GamepadProfileDao> = lazy {
    GamepadProfileDao_Impl(this as RoomDatabase)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "d87257473da29110cf5e4c58f4b57b45", "cf92001ecbdfe2841add32e34b4b8a61") {
      // Runs only on a fresh database. These definitions have no DEFAULT clauses, unlike
      // MIGRATION_1_2, so every insert through the DAO must supply each column.
      public override fun createAllTables(connection: SQLiteConnection) {
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `MacroProfile` (`identifier` TEXT NOT NULL, `name` TEXT NOT NULL, `macroSteps` TEXT NOT NULL, PRIMARY KEY(`identifier`))")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `gamepad_profile` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `platform` TEXT NOT NULL, `deviceVid` TEXT NOT NULL, `devicePid` TEXT NOT NULL, `isActive` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `gamepadConfigJson` TEXT NOT NULL, `keyboardConfigJson` TEXT NOT NULL, `mouseConfigJson` TEXT NOT NULL, `mediaKeyConfigJson` TEXT NOT NULL, `touchConfigJson` TEXT NOT NULL, `sleepConfigJson` TEXT NOT NULL, `joyMiV2ConfigJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row with this id when it runs again, storing the same
        // hash as the delegate's first argument.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd87257473da29110cf5e4c58f4b57b45')")
      }

      // Drops only the two entity tables and leaves room_master_table in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `MacroProfile`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `gamepad_profile`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Opening the database starts change tracking, which lets Flow queries such as
        // getProfilesByDevice emit again after writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any Migration is applied.
        DBUtil.dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each entity, reads the real one with TableInfo.read and
      // returns a failed result with both descriptions at the first mismatch. MacroProfile is
      // checked before gamepad_profile, so a gamepad_profile mismatch is reported only when
      // MacroProfile passes.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsMacroProfile: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, type, not-null, primary-key position and default value. Position 1
        // makes identifier the only key column, 0 marks a column as outside the key, and every
        // default is expected as null.
        _columnsMacroProfile.put("identifier", TableInfo.Column("identifier", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMacroProfile.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMacroProfile.put("macroSteps", TableInfo.Column("macroSteps", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMacroProfile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMacroProfile: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMacroProfile: TableInfo = TableInfo("MacroProfile", _columnsMacroProfile,
            _foreignKeysMacroProfile, _indicesMacroProfile)
        val _existingMacroProfile: TableInfo = TableInfo.read(connection, "MacroProfile")
        if (!_infoMacroProfile.equals(_existingMacroProfile)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |MacroProfile(top.cydatec.android.client.data.model.MacroProfile).
              | Expected:
              |""".trimMargin() + _infoMacroProfile + """
              |
              | Found:
              |""".trimMargin() + _existingMacroProfile)
        }
        // Expects all 15 columns as not-null, with only id at primary-key position 1; no foreign
        // keys or indices are expected.
        val _columnsGamepadProfile: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGamepadProfile.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGamepadProfile.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGamepadProfile.put("platform", TableInfo.Column("platform", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGamepadProfile.put("deviceVid", TableInfo.Column("deviceVid", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGamepadProfile.put("devicePid", TableInfo.Column("devicePid", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGamepadProfile.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGamepadProfile.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGamepadProfile.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGamepadProfile.put("gamepadConfigJson", TableInfo.Column("gamepadConfigJson",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGamepadProfile.put("keyboardConfigJson", TableInfo.Column("keyboardConfigJson",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGamepadProfile.put("mouseConfigJson", TableInfo.Column("mouseConfigJson", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGamepadProfile.put("mediaKeyConfigJson", TableInfo.Column("mediaKeyConfigJson",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGamepadProfile.put("touchConfigJson", TableInfo.Column("touchConfigJson", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGamepadProfile.put("sleepConfigJson", TableInfo.Column("sleepConfigJson", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // A version-2 table without this column fails validation here, so an upgraded database
        // must have passed through MIGRATION_2_3.
        _columnsGamepadProfile.put("joyMiV2ConfigJson", TableInfo.Column("joyMiV2ConfigJson",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGamepadProfile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGamepadProfile: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGamepadProfile: TableInfo = TableInfo("gamepad_profile", _columnsGamepadProfile,
            _foreignKeysGamepadProfile, _indicesGamepadProfile)
        val _existingGamepadProfile: TableInfo = TableInfo.read(connection, "gamepad_profile")
        if (!_infoGamepadProfile.equals(_existingGamepadProfile)) {
          return RoomOpenDelegate.ValidationResult(false,
              """
              |gamepad_profile(top.cydatec.android.client.data.model.GamepadProfile).
              | Expected:
              |""".trimMargin() + _infoGamepadProfile + """
              |
              | Found:
              |""".trimMargin() + _existingGamepadProfile)
        }
        // Reached only when both tables match, so the database opens normally.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Watches both entity tables and has no shadow tables or views to map.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "MacroProfile",
        "gamepad_profile")
  }

  public override fun clearAllTables() {
    // The false flag reflects that neither table declares foreign keys; the call empties both
    // tables.
    super.performClear(false, "MacroProfile", "gamepad_profile")
  }

  /**
   * Lists, per DAO, the converter classes that its implementation reports it needs.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MacroProfileDao::class, MacroProfileDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GamepadProfileDao::class,
        GamepadProfileDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because no auto-migration specs exist; schema changes rely on the manual
   * Migrations in AppDatabase.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so Room applies no automatic steps between versions.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the single lazily created instance held by _macroProfileDao.
   */
  public override fun macroProfileDao(): MacroProfileDao = _macroProfileDao.value

  /**
   * Returns the single lazily created instance held by _gamepadProfileDao.
   */
  public override fun gamepadProfileDao(): GamepadProfileDao = _gamepadProfileDao.value
}
