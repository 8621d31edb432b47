/*
 * Implements the database's lifecycle hooks: creating the three tables with their indexes and
 * master row on a new file, dropping them, enabling foreign keys on every open, and checking the
 * on-disk schema against expected descriptions. The same three table names, activities, samples
 * and exclusions, appear in table creation, dropping, validation, the invalidation tracker and
 * clearAllTables, so a table added or renamed must be changed in each place. The DAO is created
 * once, on first request, and shared.
 */
package altetra.andplay.eu.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * The lazy block runs on the first activityDao() call; Kotlin's default lazy is synchronized, so
   * concurrent first calls still get one shared instance.
   */
  private val _activityDao: Lazy<ActivityDao> = lazy {
    ActivityDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 1 matches the @Database version, and the strings are identity hashes that Room
    // compares with the hash stored in room_master_table to detect a changed schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "151c59db5050369570366d4589f921e6", "4580bc0da38ab8c5833f45b0fe6dde71") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Only endMs, trimStartMs and trimEndMs may be NULL here; type, startChoice and
        // currentProfile hold the enum strings produced by Converters.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `activities` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `name` TEXT NOT NULL, `startMs` INTEGER NOT NULL, `endMs` INTEGER, `startChoice` TEXT NOT NULL, `currentProfile` TEXT NOT NULL, `trimStartMs` INTEGER, `trimEndMs` INTEGER, `downloadMapOpportunistically` INTEGER NOT NULL, `currentSegment` INTEGER NOT NULL, `batterySteppedDown` INTEGER NOT NULL, `lowBatteryPrompted` INTEGER NOT NULL, `cachedDistanceMeters` REAL NOT NULL, `cachedElapsedMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_activities_endMs` ON `activities` (`endMs`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `samples` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `activityId` TEXT NOT NULL, `timestampMs` INTEGER NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `altitudeGps` REAL, `altitudeFused` REAL, `pressureHpa` REAL, `horizontalAccuracy` REAL NOT NULL, `speed` REAL NOT NULL, `isStationary` INTEGER NOT NULL, `segment` INTEGER NOT NULL, FOREIGN KEY(`activityId`) REFERENCES `activities`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The composite key orders rows by activityId first, then timestampMs, so one activity's
        // samples can be found and walked in time order through the index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_samples_activityId_timestampMs` ON `samples` (`activityId`, `timestampMs`)")
        // Exclusions follow the same cascade rule as samples, and unlike activities both startMs
        // and endMs are required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `exclusions` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `activityId` TEXT NOT NULL, `startMs` INTEGER NOT NULL, `endMs` INTEGER NOT NULL, FOREIGN KEY(`activityId`) REFERENCES `activities`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_exclusions_activityId` ON `exclusions` (`activityId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id 42 keeps a single row, so recreating tables overwrites
        // the stored hash instead of adding a second one.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '151c59db5050369570366d4589f921e6')")
      }

      // Indexes are removed along with their tables; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `activities`")
        connection.execSQL("DROP TABLE IF EXISTS `samples`")
        connection.execSQL("DROP TABLE IF EXISTS `exclusions`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // No table declared here is full-text, so this finds no sync triggers to drop in this
        // schema.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected description of each table, reads the actual one from the connection
      // and returns at the first mismatch, so a failure in activities means samples and exclusions
      // are not checked.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsActivities: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, type, notNull, primary key position and default value; id is
        // the only column with position 1, making it the sole primary key.
        _columnsActivities.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsActivities.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsActivities.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsActivities.put("startMs", TableInfo.Column("startMs", "INTEGER", true, 0, null, 1))
        // notNull is false to match the nullable endMs in createAllTables; changing either side
        // alone makes validation fail.
        _columnsActivities.put("endMs", TableInfo.Column("endMs", "INTEGER", false, 0, null, 1))
        _columnsActivities.put("startChoice", TableInfo.Column("startChoice", "TEXT", true, 0, null,
            1))
        _columnsActivities.put("currentProfile", TableInfo.Column("currentProfile", "TEXT", true, 0,
            null, 1))
        _columnsActivities.put("trimStartMs", TableInfo.Column("trimStartMs", "INTEGER", false, 0,
            null, 1))
        _columnsActivities.put("trimEndMs", TableInfo.Column("trimEndMs", "INTEGER", false, 0, null,
            1))
        _columnsActivities.put("downloadMapOpportunistically",
            TableInfo.Column("downloadMapOpportunistically", "INTEGER", true, 0, null, 1))
        _columnsActivities.put("currentSegment", TableInfo.Column("currentSegment", "INTEGER", true,
            0, null, 1))
        _columnsActivities.put("batterySteppedDown", TableInfo.Column("batterySteppedDown",
            "INTEGER", true, 0, null, 1))
        _columnsActivities.put("lowBatteryPrompted", TableInfo.Column("lowBatteryPrompted",
            "INTEGER", true, 0, null, 1))
        _columnsActivities.put("cachedDistanceMeters", TableInfo.Column("cachedDistanceMeters",
            "REAL", true, 0, null, 1))
        _columnsActivities.put("cachedElapsedMs", TableInfo.Column("cachedElapsedMs", "INTEGER",
            true, 0, null, 1))
        // Activities references no other table, so an empty set must equal what is read from the
        // file.
        val _foreignKeysActivities: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesActivities: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesActivities.add(TableInfo.Index("index_activities_endMs", false, listOf("endMs"),
            listOf("ASC")))
        val _infoActivities: TableInfo = TableInfo("activities", _columnsActivities,
            _foreignKeysActivities, _indicesActivities)
        // For example, a file whose activities table lacks cachedElapsedMs reads back with 14
        // columns against the 15 expected, and validation fails with both listings in the message.
        val _existingActivities: TableInfo = read(connection, "activities")
        if (!_infoActivities.equals(_existingActivities)) {
          return ValidationResult(false,
              "activities(altetra.andplay.eu.data.ActivityEntity).\n Expected:\n${_infoActivities}\n Found:\n${_existingActivities}")
        }
        val _columnsSamples: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSamples.put("rowId", TableInfo.Column("rowId", "INTEGER", true, 1, null, 1))
        _columnsSamples.put("activityId", TableInfo.Column("activityId", "TEXT", true, 0, null, 1))
        _columnsSamples.put("timestampMs", TableInfo.Column("timestampMs", "INTEGER", true, 0, null,
            1))
        _columnsSamples.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, 1))
        _columnsSamples.put("lon", TableInfo.Column("lon", "REAL", true, 0, null, 1))
        _columnsSamples.put("altitudeGps", TableInfo.Column("altitudeGps", "REAL", false, 0, null, 1))
        _columnsSamples.put("altitudeFused", TableInfo.Column("altitudeFused", "REAL", false, 0,
            null, 1))
        _columnsSamples.put("pressureHpa", TableInfo.Column("pressureHpa", "REAL", false, 0, null,
            1))
        _columnsSamples.put("horizontalAccuracy", TableInfo.Column("horizontalAccuracy", "REAL",
            true, 0, null, 1))
        _columnsSamples.put("speed", TableInfo.Column("speed", "REAL", true, 0, null, 1))
        _columnsSamples.put("isStationary", TableInfo.Column("isStationary", "INTEGER", true, 0,
            null, 1))
        _columnsSamples.put("segment", TableInfo.Column("segment", "INTEGER", true, 0, null, 1))
        val _foreignKeysSamples: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey arguments are the referenced table, the delete action, the update action, the
        // local columns and the referenced columns; these must match the CASCADE and NO ACTION
        // clauses in the CREATE statement.
        _foreignKeysSamples.add(TableInfo.ForeignKey("activities", "CASCADE", "NO ACTION",
            listOf("activityId"), listOf("id")))
        val _indicesSamples: MutableSet<TableInfo.Index> = mutableSetOf()
        // Column order and the two ASC entries must match the index created on (activityId,
        // timestampMs).
        _indicesSamples.add(TableInfo.Index("index_samples_activityId_timestampMs", false,
            listOf("activityId", "timestampMs"), listOf("ASC", "ASC")))
        val _infoSamples: TableInfo = TableInfo("samples", _columnsSamples, _foreignKeysSamples,
            _indicesSamples)
        val _existingSamples: TableInfo = read(connection, "samples")
        if (!_infoSamples.equals(_existingSamples)) {
          return ValidationResult(false,
              "samples(altetra.andplay.eu.data.SampleEntity).\n Expected:\n${_infoSamples}\n Found:\n${_existingSamples}")
        }
        val _columnsExclusions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsExclusions.put("rowId", TableInfo.Column("rowId", "INTEGER", true, 1, null, 1))
        _columnsExclusions.put("activityId", TableInfo.Column("activityId", "TEXT", true, 0, null,
            1))
        _columnsExclusions.put("startMs", TableInfo.Column("startMs", "INTEGER", true, 0, null, 1))
        _columnsExclusions.put("endMs", TableInfo.Column("endMs", "INTEGER", true, 0, null, 1))
        val _foreignKeysExclusions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Same rule as for samples: deleting an activity deletes its exclusions.
        _foreignKeysExclusions.add(TableInfo.ForeignKey("activities", "CASCADE", "NO ACTION",
            listOf("activityId"), listOf("id")))
        val _indicesExclusions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesExclusions.add(TableInfo.Index("index_exclusions_activityId", false,
            listOf("activityId"), listOf("ASC")))
        val _infoExclusions: TableInfo = TableInfo("exclusions", _columnsExclusions,
            _foreignKeysExclusions, _indicesExclusions)
        val _existingExclusions: TableInfo = read(connection, "exclusions")
        if (!_infoExclusions.equals(_existingExclusions)) {
          return ValidationResult(false,
              "exclusions(altetra.andplay.eu.data.ExclusionEntity).\n Expected:\n${_infoExclusions}\n Found:\n${_existingExclusions}")
        }
        // Reached only when all three tables matched their expected descriptions.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // The maps stay empty because the schema has no full-text shadow tables and no views;
    // observers are notified of changes to these three tables only.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "activities", "samples",
        "exclusions")
  }

  public override fun clearAllTables() {
    // The true argument tells Room the schema has foreign keys, so it defers foreign-key checks
    // while rows are deleted from all three tables.
    super.performClear(true, "activities", "samples", "exclusions")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Room checks this map to ensure every converter class the DAO reports as required has been
    // supplied when the database is built.
    _typeConvertersMap.put(ActivityDao::class, ActivityDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty because no auto-migration specs are declared for this schema.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    // No auto-migrations are defined at version 1, so this list is empty.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same instance, which is created on the first call.
   */
  public override fun activityDao(): ActivityDao = _activityDao.value
}
