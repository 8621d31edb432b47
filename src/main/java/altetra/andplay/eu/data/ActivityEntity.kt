/*
 * Room row for one activity, with the core types stored through Converters. toRecord builds the
 * domain ActivityRecord from every column except cachedDistanceMeters and cachedElapsedMs, so
 * those cached totals stay in the database layer.
 */
package altetra.andplay.eu.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import altetra.andplay.eu.core.ActivityType
import altetra.andplay.eu.core.SamplingProfile
import altetra.andplay.eu.core.StartChoice

@Entity(tableName = "activities")
@TypeConverters(Converters::class)
data class ActivityEntity(
    @PrimaryKey val id: String,
    val type: ActivityType,
    val name: String,
    val startMs: Long,
    val endMs: Long?,
    val startChoice: StartChoice,
    val currentProfile: SamplingProfile,
    val trimStartMs: Long?,
    val trimEndMs: Long?,
    val downloadMapOpportunistically: Boolean,
    val currentSegment: Int,
    val batterySteppedDown: Boolean,
    val lowBatteryPrompted: Boolean,
    val cachedDistanceMeters: Double,
    val cachedElapsedMs: Long,
) {
    /**
     * Arguments are positional and must follow ActivityRecord's constructor order; reordering
     * either class would silently swap same-typed values such as trimStartMs and trimEndMs.
     */
    fun toRecord(): ActivityRecord = ActivityRecord(
        id,
        type,
        name,
        startMs,
        endMs,
        startChoice,
        currentProfile,
        trimStartMs,
        trimEndMs,
        downloadMapOpportunistically,
        currentSegment,
        batterySteppedDown,
        lowBatteryPrompted,
    )
}
