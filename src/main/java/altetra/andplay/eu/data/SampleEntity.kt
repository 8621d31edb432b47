/*
 * Stores one sensor snapshot per row, linked to its activity by an indexed activityId and removed
 * with it by the cascading foreign key.
 */
package altetra.andplay.eu.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import altetra.andplay.eu.core.Sample

/**
 * One sensor snapshot.
 */
@Entity(
    tableName = "samples",
    foreignKeys = [
        ForeignKey(
            entity = ActivityEntity::class,
            parentColumns = ["id"],
            childColumns = ["activityId"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [Index("activityId")],
)
/**
 * Altitude and pressure may be null; rowId defaults to 0 so Room generates it.
 */
data class SampleEntity(
    @PrimaryKey(autoGenerate = true) val rowId: Long = 0,
    val activityId: String,
    val timestampMs: Long,
    val lat: Double,
    val lon: Double,
    val altitudeGps: Double?,
    val altitudeFused: Double?,
    val pressureHpa: Double?,
    val horizontalAccuracy: Double,
    val speed: Double,
    val isStationary: Boolean,
    val segment: Int,
) {
    /**
     * Drops rowId and activityId, so Sample.toEntity must be given the activity id again to store
     * it back.
     */
    fun toSample() = Sample(
        timestampMs = timestampMs,
        lat = lat,
        lon = lon,
        altitudeGps = altitudeGps,
        altitudeFused = altitudeFused,
        pressureHpa = pressureHpa,
        horizontalAccuracy = horizontalAccuracy,
        speed = speed,
        isStationary = isStationary,
        segment = segment,
    )
}
