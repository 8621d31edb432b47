package altetra.andplay.eu.health

import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import java.time.Instant
import java.time.ZoneOffset
import altetra.andplay.eu.core.ActivityType
import altetra.andplay.eu.core.Sample
import altetra.andplay.eu.core.distanceMeters

/** Maps an [ActivityType] to its Health Connect exercise type. */
fun toExerciseType(type: ActivityType): Int = when (type) {
    ActivityType.HIKE -> ExerciseSessionRecord.EXERCISE_TYPE_HIKING
    ActivityType.WALK -> ExerciseSessionRecord.EXERCISE_TYPE_WALKING
    ActivityType.RUN -> ExerciseSessionRecord.EXERCISE_TYPE_RUNNING
    ActivityType.CYCLE -> ExerciseSessionRecord.EXERCISE_TYPE_BIKING
    // Drives and other activities have no matching exercise type, so they are stored as a generic
    // workout.
    ActivityType.DRIVE, ActivityType.OTHER -> ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT
}

/**
 * These ids are stable per activity, so writing the same activity again with a higher version
 * replaces its records instead of adding copies. The suffix keeps the session and distance ids
 * apart.
 */
fun sessionClientId(activityId: String) = "altetra-$activityId-session"
fun distanceClientId(activityId: String) = "altetra-$activityId-distance"

/**
 * Builds the Health Connect records for one finished activity: an
 * exercise session over its overall time span, plus one distance record
 * over the same span (skipped for drives and when there is no distance).
 *
 * Both records get a clientRecordId derived from [activityId] and carry
 * [version] as their client record version. Data with no time span
 * (e.g. a single fix) yields no records.
 */
fun healthRecords(
    activityId: String,
    name: String,
    type: ActivityType,
    runs: List<List<Sample>>,
    offset: ZoneOffset,
    version: Long,
): List<Record> {
    // Empty runs are dropped, so the span runs from the first sample of the first non-empty run to
    // the last sample of the last one.
    val points = runs.filter { it.isNotEmpty() }
    val startMs = points.firstOrNull()?.firstOrNull()?.timestampMs ?: return emptyList()
    val endMs = points.last().last().timestampMs
    // Health Connect rejects interval records whose end is not after their start, as with a single
    // fix.
    if (endMs <= startMs) return emptyList()

    val device = Device(type = Device.TYPE_PHONE)
    val start = Instant.ofEpochMilli(startMs)
    val end = Instant.ofEpochMilli(endMs)
    val metadata = { clientId: String ->
        Metadata.activelyRecorded(device = device, clientRecordId = clientId, clientRecordVersion = version)
    }

    val records = mutableListOf<Record>(
        ExerciseSessionRecord(
            startTime = start,
            startZoneOffset = offset,
            endTime = end,
            endZoneOffset = offset,
            metadata = metadata(sessionClientId(activityId)),
            exerciseType = toExerciseType(type),
            title = name,
        ),
    )

    val distanceMeters = distanceMeters(points)
    // Drives still get a session but never a distance record.
    if (type != ActivityType.DRIVE && distanceMeters > 0.0) {
        records += DistanceRecord(
            startTime = start,
            startZoneOffset = offset,
            endTime = end,
            endZoneOffset = offset,
            distance = Length.meters(distanceMeters),
            metadata = metadata(distanceClientId(activityId)),
        )
    }
    return records
}
