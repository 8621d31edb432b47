package altetra.andplay.eu.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import altetra.andplay.eu.core.ActivityType
import altetra.andplay.eu.core.SamplingProfile
import altetra.andplay.eu.core.StartChoice

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ActivityDao_Impl(
  __db: RoomDatabase,
) : ActivityDao {
  private val __db: RoomDatabase

  private val __converters: Converters = Converters()

  private val __insertAdapterOfActivityEntity: EntityInsertAdapter<ActivityEntity>

  private val __insertAdapterOfSampleEntity: EntityInsertAdapter<SampleEntity>

  private val __insertAdapterOfExclusionEntity: EntityInsertAdapter<ExclusionEntity>

  private val __updateAdapterOfActivityEntity: EntityDeleteOrUpdateAdapter<ActivityEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfActivityEntity = object : EntityInsertAdapter<ActivityEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `activities` (`id`,`type`,`name`,`startMs`,`endMs`,`startChoice`,`currentProfile`,`trimStartMs`,`trimEndMs`,`downloadMapOpportunistically`,`currentSegment`,`batterySteppedDown`,`lowBatteryPrompted`,`cachedDistanceMeters`,`cachedElapsedMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ActivityEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, __converters.fromType(entity.type))
        statement.bindText(3, entity.name)
        statement.bindLong(4, entity.startMs)
        val _tmpEndMs: Long? = entity.endMs
        if (_tmpEndMs == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpEndMs)
        }
        statement.bindText(6, __converters.fromChoice(entity.startChoice))
        statement.bindText(7, __converters.fromProfile(entity.currentProfile))
        val _tmpTrimStartMs: Long? = entity.trimStartMs
        if (_tmpTrimStartMs == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpTrimStartMs)
        }
        val _tmpTrimEndMs: Long? = entity.trimEndMs
        if (_tmpTrimEndMs == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpTrimEndMs)
        }
        val _tmp: Int = if (entity.downloadMapOpportunistically) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindLong(11, entity.currentSegment.toLong())
        val _tmp_1: Int = if (entity.batterySteppedDown) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.lowBatteryPrompted) 1 else 0
        statement.bindLong(13, _tmp_2.toLong())
        statement.bindDouble(14, entity.cachedDistanceMeters)
        statement.bindLong(15, entity.cachedElapsedMs)
      }
    }
    this.__insertAdapterOfSampleEntity = object : EntityInsertAdapter<SampleEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `samples` (`rowId`,`activityId`,`timestampMs`,`lat`,`lon`,`altitudeGps`,`altitudeFused`,`pressureHpa`,`horizontalAccuracy`,`speed`,`isStationary`,`segment`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SampleEntity) {
        statement.bindLong(1, entity.rowId)
        statement.bindText(2, entity.activityId)
        statement.bindLong(3, entity.timestampMs)
        statement.bindDouble(4, entity.lat)
        statement.bindDouble(5, entity.lon)
        val _tmpAltitudeGps: Double? = entity.altitudeGps
        if (_tmpAltitudeGps == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpAltitudeGps)
        }
        val _tmpAltitudeFused: Double? = entity.altitudeFused
        if (_tmpAltitudeFused == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpAltitudeFused)
        }
        val _tmpPressureHpa: Double? = entity.pressureHpa
        if (_tmpPressureHpa == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpPressureHpa)
        }
        statement.bindDouble(9, entity.horizontalAccuracy)
        statement.bindDouble(10, entity.speed)
        val _tmp: Int = if (entity.isStationary) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        statement.bindLong(12, entity.segment.toLong())
      }
    }
    this.__insertAdapterOfExclusionEntity = object : EntityInsertAdapter<ExclusionEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `exclusions` (`rowId`,`activityId`,`startMs`,`endMs`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ExclusionEntity) {
        statement.bindLong(1, entity.rowId)
        statement.bindText(2, entity.activityId)
        statement.bindLong(3, entity.startMs)
        statement.bindLong(4, entity.endMs)
      }
    }
    this.__updateAdapterOfActivityEntity = object : EntityDeleteOrUpdateAdapter<ActivityEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `activities` SET `id` = ?,`type` = ?,`name` = ?,`startMs` = ?,`endMs` = ?,`startChoice` = ?,`currentProfile` = ?,`trimStartMs` = ?,`trimEndMs` = ?,`downloadMapOpportunistically` = ?,`currentSegment` = ?,`batterySteppedDown` = ?,`lowBatteryPrompted` = ?,`cachedDistanceMeters` = ?,`cachedElapsedMs` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ActivityEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, __converters.fromType(entity.type))
        statement.bindText(3, entity.name)
        statement.bindLong(4, entity.startMs)
        val _tmpEndMs: Long? = entity.endMs
        if (_tmpEndMs == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpEndMs)
        }
        statement.bindText(6, __converters.fromChoice(entity.startChoice))
        statement.bindText(7, __converters.fromProfile(entity.currentProfile))
        val _tmpTrimStartMs: Long? = entity.trimStartMs
        if (_tmpTrimStartMs == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpTrimStartMs)
        }
        val _tmpTrimEndMs: Long? = entity.trimEndMs
        if (_tmpTrimEndMs == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpTrimEndMs)
        }
        val _tmp: Int = if (entity.downloadMapOpportunistically) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindLong(11, entity.currentSegment.toLong())
        val _tmp_1: Int = if (entity.batterySteppedDown) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.lowBatteryPrompted) 1 else 0
        statement.bindLong(13, _tmp_2.toLong())
        statement.bindDouble(14, entity.cachedDistanceMeters)
        statement.bindLong(15, entity.cachedElapsedMs)
        statement.bindText(16, entity.id)
      }
    }
  }

  public override suspend fun insert(activity: ActivityEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfActivityEntity.insert(_connection, activity)
  }

  public override suspend fun insertSample(sample: SampleEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfSampleEntity.insert(_connection, sample)
  }

  public override suspend fun insertExclusions(exclusions: List<ExclusionEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfExclusionEntity.insert(_connection, exclusions)
  }

  public override suspend fun update(activity: ActivityEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfActivityEntity.handle(_connection, activity)
  }

  public override fun observeFinished(): Flow<List<ActivitySummary>> {
    val _sql: String = "SELECT id, type, name, startMs, endMs,\n" +
        "                  cachedDistanceMeters AS distanceMeters, cachedElapsedMs AS elapsedMs\n" +
        "           FROM activities WHERE endMs IS NOT NULL ORDER BY startMs DESC"
    return createFlow(__db, false, arrayOf("activities")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = 0
        val _columnIndexOfType: Int = 1
        val _columnIndexOfName: Int = 2
        val _columnIndexOfStartMs: Int = 3
        val _columnIndexOfEndMs: Int = 4
        val _columnIndexOfDistanceMeters: Int = 5
        val _columnIndexOfElapsedMs: Int = 6
        val _result: MutableList<ActivitySummary> = mutableListOf()
        while (_stmt.step()) {
          val _item: ActivitySummary
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: ActivityType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          _tmpType = __converters.toType(_tmp)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStartMs: Long
          _tmpStartMs = _stmt.getLong(_columnIndexOfStartMs)
          val _tmpEndMs: Long
          _tmpEndMs = _stmt.getLong(_columnIndexOfEndMs)
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpElapsedMs: Long
          _tmpElapsedMs = _stmt.getLong(_columnIndexOfElapsedMs)
          _item =
              ActivitySummary(_tmpId,_tmpType,_tmpName,_tmpStartMs,_tmpEndMs,_tmpDistanceMeters,_tmpElapsedMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observe(id: String): Flow<ActivityEntity?> {
    val _sql: String = "SELECT * FROM activities WHERE id = ?"
    return createFlow(__db, false, arrayOf("activities")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStartMs: Int = getColumnIndexOrThrow(_stmt, "startMs")
        val _columnIndexOfEndMs: Int = getColumnIndexOrThrow(_stmt, "endMs")
        val _columnIndexOfStartChoice: Int = getColumnIndexOrThrow(_stmt, "startChoice")
        val _columnIndexOfCurrentProfile: Int = getColumnIndexOrThrow(_stmt, "currentProfile")
        val _columnIndexOfTrimStartMs: Int = getColumnIndexOrThrow(_stmt, "trimStartMs")
        val _columnIndexOfTrimEndMs: Int = getColumnIndexOrThrow(_stmt, "trimEndMs")
        val _columnIndexOfDownloadMapOpportunistically: Int = getColumnIndexOrThrow(_stmt,
            "downloadMapOpportunistically")
        val _columnIndexOfCurrentSegment: Int = getColumnIndexOrThrow(_stmt, "currentSegment")
        val _columnIndexOfBatterySteppedDown: Int = getColumnIndexOrThrow(_stmt,
            "batterySteppedDown")
        val _columnIndexOfLowBatteryPrompted: Int = getColumnIndexOrThrow(_stmt,
            "lowBatteryPrompted")
        val _columnIndexOfCachedDistanceMeters: Int = getColumnIndexOrThrow(_stmt,
            "cachedDistanceMeters")
        val _columnIndexOfCachedElapsedMs: Int = getColumnIndexOrThrow(_stmt, "cachedElapsedMs")
        val _result: ActivityEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: ActivityType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          _tmpType = __converters.toType(_tmp)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStartMs: Long
          _tmpStartMs = _stmt.getLong(_columnIndexOfStartMs)
          val _tmpEndMs: Long?
          if (_stmt.isNull(_columnIndexOfEndMs)) {
            _tmpEndMs = null
          } else {
            _tmpEndMs = _stmt.getLong(_columnIndexOfEndMs)
          }
          val _tmpStartChoice: StartChoice
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfStartChoice)
          _tmpStartChoice = __converters.toChoice(_tmp_1)
          val _tmpCurrentProfile: SamplingProfile
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfCurrentProfile)
          _tmpCurrentProfile = __converters.toProfile(_tmp_2)
          val _tmpTrimStartMs: Long?
          if (_stmt.isNull(_columnIndexOfTrimStartMs)) {
            _tmpTrimStartMs = null
          } else {
            _tmpTrimStartMs = _stmt.getLong(_columnIndexOfTrimStartMs)
          }
          val _tmpTrimEndMs: Long?
          if (_stmt.isNull(_columnIndexOfTrimEndMs)) {
            _tmpTrimEndMs = null
          } else {
            _tmpTrimEndMs = _stmt.getLong(_columnIndexOfTrimEndMs)
          }
          val _tmpDownloadMapOpportunistically: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfDownloadMapOpportunistically).toInt()
          _tmpDownloadMapOpportunistically = _tmp_3 != 0
          val _tmpCurrentSegment: Int
          _tmpCurrentSegment = _stmt.getLong(_columnIndexOfCurrentSegment).toInt()
          val _tmpBatterySteppedDown: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfBatterySteppedDown).toInt()
          _tmpBatterySteppedDown = _tmp_4 != 0
          val _tmpLowBatteryPrompted: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfLowBatteryPrompted).toInt()
          _tmpLowBatteryPrompted = _tmp_5 != 0
          val _tmpCachedDistanceMeters: Double
          _tmpCachedDistanceMeters = _stmt.getDouble(_columnIndexOfCachedDistanceMeters)
          val _tmpCachedElapsedMs: Long
          _tmpCachedElapsedMs = _stmt.getLong(_columnIndexOfCachedElapsedMs)
          _result =
              ActivityEntity(_tmpId,_tmpType,_tmpName,_tmpStartMs,_tmpEndMs,_tmpStartChoice,_tmpCurrentProfile,_tmpTrimStartMs,_tmpTrimEndMs,_tmpDownloadMapOpportunistically,_tmpCurrentSegment,_tmpBatterySteppedDown,_tmpLowBatteryPrompted,_tmpCachedDistanceMeters,_tmpCachedElapsedMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun `get`(id: String): ActivityEntity? {
    val _sql: String = "SELECT * FROM activities WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStartMs: Int = getColumnIndexOrThrow(_stmt, "startMs")
        val _columnIndexOfEndMs: Int = getColumnIndexOrThrow(_stmt, "endMs")
        val _columnIndexOfStartChoice: Int = getColumnIndexOrThrow(_stmt, "startChoice")
        val _columnIndexOfCurrentProfile: Int = getColumnIndexOrThrow(_stmt, "currentProfile")
        val _columnIndexOfTrimStartMs: Int = getColumnIndexOrThrow(_stmt, "trimStartMs")
        val _columnIndexOfTrimEndMs: Int = getColumnIndexOrThrow(_stmt, "trimEndMs")
        val _columnIndexOfDownloadMapOpportunistically: Int = getColumnIndexOrThrow(_stmt,
            "downloadMapOpportunistically")
        val _columnIndexOfCurrentSegment: Int = getColumnIndexOrThrow(_stmt, "currentSegment")
        val _columnIndexOfBatterySteppedDown: Int = getColumnIndexOrThrow(_stmt,
            "batterySteppedDown")
        val _columnIndexOfLowBatteryPrompted: Int = getColumnIndexOrThrow(_stmt,
            "lowBatteryPrompted")
        val _columnIndexOfCachedDistanceMeters: Int = getColumnIndexOrThrow(_stmt,
            "cachedDistanceMeters")
        val _columnIndexOfCachedElapsedMs: Int = getColumnIndexOrThrow(_stmt, "cachedElapsedMs")
        val _result: ActivityEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: ActivityType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          _tmpType = __converters.toType(_tmp)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStartMs: Long
          _tmpStartMs = _stmt.getLong(_columnIndexOfStartMs)
          val _tmpEndMs: Long?
          if (_stmt.isNull(_columnIndexOfEndMs)) {
            _tmpEndMs = null
          } else {
            _tmpEndMs = _stmt.getLong(_columnIndexOfEndMs)
          }
          val _tmpStartChoice: StartChoice
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfStartChoice)
          _tmpStartChoice = __converters.toChoice(_tmp_1)
          val _tmpCurrentProfile: SamplingProfile
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfCurrentProfile)
          _tmpCurrentProfile = __converters.toProfile(_tmp_2)
          val _tmpTrimStartMs: Long?
          if (_stmt.isNull(_columnIndexOfTrimStartMs)) {
            _tmpTrimStartMs = null
          } else {
            _tmpTrimStartMs = _stmt.getLong(_columnIndexOfTrimStartMs)
          }
          val _tmpTrimEndMs: Long?
          if (_stmt.isNull(_columnIndexOfTrimEndMs)) {
            _tmpTrimEndMs = null
          } else {
            _tmpTrimEndMs = _stmt.getLong(_columnIndexOfTrimEndMs)
          }
          val _tmpDownloadMapOpportunistically: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfDownloadMapOpportunistically).toInt()
          _tmpDownloadMapOpportunistically = _tmp_3 != 0
          val _tmpCurrentSegment: Int
          _tmpCurrentSegment = _stmt.getLong(_columnIndexOfCurrentSegment).toInt()
          val _tmpBatterySteppedDown: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfBatterySteppedDown).toInt()
          _tmpBatterySteppedDown = _tmp_4 != 0
          val _tmpLowBatteryPrompted: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfLowBatteryPrompted).toInt()
          _tmpLowBatteryPrompted = _tmp_5 != 0
          val _tmpCachedDistanceMeters: Double
          _tmpCachedDistanceMeters = _stmt.getDouble(_columnIndexOfCachedDistanceMeters)
          val _tmpCachedElapsedMs: Long
          _tmpCachedElapsedMs = _stmt.getLong(_columnIndexOfCachedElapsedMs)
          _result =
              ActivityEntity(_tmpId,_tmpType,_tmpName,_tmpStartMs,_tmpEndMs,_tmpStartChoice,_tmpCurrentProfile,_tmpTrimStartMs,_tmpTrimEndMs,_tmpDownloadMapOpportunistically,_tmpCurrentSegment,_tmpBatterySteppedDown,_tmpLowBatteryPrompted,_tmpCachedDistanceMeters,_tmpCachedElapsedMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun interrupted(): ActivityEntity? {
    val _sql: String = "SELECT * FROM activities WHERE endMs IS NULL ORDER BY startMs DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfStartMs: Int = getColumnIndexOrThrow(_stmt, "startMs")
        val _columnIndexOfEndMs: Int = getColumnIndexOrThrow(_stmt, "endMs")
        val _columnIndexOfStartChoice: Int = getColumnIndexOrThrow(_stmt, "startChoice")
        val _columnIndexOfCurrentProfile: Int = getColumnIndexOrThrow(_stmt, "currentProfile")
        val _columnIndexOfTrimStartMs: Int = getColumnIndexOrThrow(_stmt, "trimStartMs")
        val _columnIndexOfTrimEndMs: Int = getColumnIndexOrThrow(_stmt, "trimEndMs")
        val _columnIndexOfDownloadMapOpportunistically: Int = getColumnIndexOrThrow(_stmt,
            "downloadMapOpportunistically")
        val _columnIndexOfCurrentSegment: Int = getColumnIndexOrThrow(_stmt, "currentSegment")
        val _columnIndexOfBatterySteppedDown: Int = getColumnIndexOrThrow(_stmt,
            "batterySteppedDown")
        val _columnIndexOfLowBatteryPrompted: Int = getColumnIndexOrThrow(_stmt,
            "lowBatteryPrompted")
        val _columnIndexOfCachedDistanceMeters: Int = getColumnIndexOrThrow(_stmt,
            "cachedDistanceMeters")
        val _columnIndexOfCachedElapsedMs: Int = getColumnIndexOrThrow(_stmt, "cachedElapsedMs")
        val _result: ActivityEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: ActivityType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          _tmpType = __converters.toType(_tmp)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpStartMs: Long
          _tmpStartMs = _stmt.getLong(_columnIndexOfStartMs)
          val _tmpEndMs: Long?
          if (_stmt.isNull(_columnIndexOfEndMs)) {
            _tmpEndMs = null
          } else {
            _tmpEndMs = _stmt.getLong(_columnIndexOfEndMs)
          }
          val _tmpStartChoice: StartChoice
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfStartChoice)
          _tmpStartChoice = __converters.toChoice(_tmp_1)
          val _tmpCurrentProfile: SamplingProfile
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfCurrentProfile)
          _tmpCurrentProfile = __converters.toProfile(_tmp_2)
          val _tmpTrimStartMs: Long?
          if (_stmt.isNull(_columnIndexOfTrimStartMs)) {
            _tmpTrimStartMs = null
          } else {
            _tmpTrimStartMs = _stmt.getLong(_columnIndexOfTrimStartMs)
          }
          val _tmpTrimEndMs: Long?
          if (_stmt.isNull(_columnIndexOfTrimEndMs)) {
            _tmpTrimEndMs = null
          } else {
            _tmpTrimEndMs = _stmt.getLong(_columnIndexOfTrimEndMs)
          }
          val _tmpDownloadMapOpportunistically: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfDownloadMapOpportunistically).toInt()
          _tmpDownloadMapOpportunistically = _tmp_3 != 0
          val _tmpCurrentSegment: Int
          _tmpCurrentSegment = _stmt.getLong(_columnIndexOfCurrentSegment).toInt()
          val _tmpBatterySteppedDown: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfBatterySteppedDown).toInt()
          _tmpBatterySteppedDown = _tmp_4 != 0
          val _tmpLowBatteryPrompted: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfLowBatteryPrompted).toInt()
          _tmpLowBatteryPrompted = _tmp_5 != 0
          val _tmpCachedDistanceMeters: Double
          _tmpCachedDistanceMeters = _stmt.getDouble(_columnIndexOfCachedDistanceMeters)
          val _tmpCachedElapsedMs: Long
          _tmpCachedElapsedMs = _stmt.getLong(_columnIndexOfCachedElapsedMs)
          _result =
              ActivityEntity(_tmpId,_tmpType,_tmpName,_tmpStartMs,_tmpEndMs,_tmpStartChoice,_tmpCurrentProfile,_tmpTrimStartMs,_tmpTrimEndMs,_tmpDownloadMapOpportunistically,_tmpCurrentSegment,_tmpBatterySteppedDown,_tmpLowBatteryPrompted,_tmpCachedDistanceMeters,_tmpCachedElapsedMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun samples(id: String): List<SampleEntity> {
    val _sql: String = "SELECT * FROM samples WHERE activityId = ? ORDER BY timestampMs, rowId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "rowId")
        val _columnIndexOfActivityId: Int = getColumnIndexOrThrow(_stmt, "activityId")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestampMs")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfAltitudeGps: Int = getColumnIndexOrThrow(_stmt, "altitudeGps")
        val _columnIndexOfAltitudeFused: Int = getColumnIndexOrThrow(_stmt, "altitudeFused")
        val _columnIndexOfPressureHpa: Int = getColumnIndexOrThrow(_stmt, "pressureHpa")
        val _columnIndexOfHorizontalAccuracy: Int = getColumnIndexOrThrow(_stmt,
            "horizontalAccuracy")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfIsStationary: Int = getColumnIndexOrThrow(_stmt, "isStationary")
        val _columnIndexOfSegment: Int = getColumnIndexOrThrow(_stmt, "segment")
        val _result: MutableList<SampleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SampleEntity
          val _tmpRowId: Long
          _tmpRowId = _stmt.getLong(_columnIndexOfRowId)
          val _tmpActivityId: String
          _tmpActivityId = _stmt.getText(_columnIndexOfActivityId)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpAltitudeGps: Double?
          if (_stmt.isNull(_columnIndexOfAltitudeGps)) {
            _tmpAltitudeGps = null
          } else {
            _tmpAltitudeGps = _stmt.getDouble(_columnIndexOfAltitudeGps)
          }
          val _tmpAltitudeFused: Double?
          if (_stmt.isNull(_columnIndexOfAltitudeFused)) {
            _tmpAltitudeFused = null
          } else {
            _tmpAltitudeFused = _stmt.getDouble(_columnIndexOfAltitudeFused)
          }
          val _tmpPressureHpa: Double?
          if (_stmt.isNull(_columnIndexOfPressureHpa)) {
            _tmpPressureHpa = null
          } else {
            _tmpPressureHpa = _stmt.getDouble(_columnIndexOfPressureHpa)
          }
          val _tmpHorizontalAccuracy: Double
          _tmpHorizontalAccuracy = _stmt.getDouble(_columnIndexOfHorizontalAccuracy)
          val _tmpSpeed: Double
          _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed)
          val _tmpIsStationary: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsStationary).toInt()
          _tmpIsStationary = _tmp != 0
          val _tmpSegment: Int
          _tmpSegment = _stmt.getLong(_columnIndexOfSegment).toInt()
          _item =
              SampleEntity(_tmpRowId,_tmpActivityId,_tmpTimestampMs,_tmpLat,_tmpLon,_tmpAltitudeGps,_tmpAltitudeFused,_tmpPressureHpa,_tmpHorizontalAccuracy,_tmpSpeed,_tmpIsStationary,_tmpSegment)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun exclusions(id: String): List<ExclusionEntity> {
    val _sql: String =
        "SELECT * FROM exclusions WHERE activityId = ? ORDER BY startMs, endMs"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "rowId")
        val _columnIndexOfActivityId: Int = getColumnIndexOrThrow(_stmt, "activityId")
        val _columnIndexOfStartMs: Int = getColumnIndexOrThrow(_stmt, "startMs")
        val _columnIndexOfEndMs: Int = getColumnIndexOrThrow(_stmt, "endMs")
        val _result: MutableList<ExclusionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ExclusionEntity
          val _tmpRowId: Long
          _tmpRowId = _stmt.getLong(_columnIndexOfRowId)
          val _tmpActivityId: String
          _tmpActivityId = _stmt.getText(_columnIndexOfActivityId)
          val _tmpStartMs: Long
          _tmpStartMs = _stmt.getLong(_columnIndexOfStartMs)
          val _tmpEndMs: Long
          _tmpEndMs = _stmt.getLong(_columnIndexOfEndMs)
          _item = ExclusionEntity(_tmpRowId,_tmpActivityId,_tmpStartMs,_tmpEndMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM activities WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteExclusions(id: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM exclusions WHERE activityId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun moveSamples(
    fromId: String,
    toId: String,
    fromMs: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE samples SET activityId = ? WHERE activityId = ? AND timestampMs >= ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, toId)
      _argIndex = 2
      _stmt.bindText(_argIndex, fromId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, fromMs)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
