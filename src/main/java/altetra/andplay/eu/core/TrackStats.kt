package altetra.andplay.eu.core

/**
 * Whole-track summary numbers.
 *
 * [distanceMeters]: moving distance.
 * [elapsedMs]: time from first to last sample.
 * [movingMs]: time spent moving.
 * [avgMovingSpeedMps]/[maxSpeedMps]: null when unknown.
 * [gainMeters]/[lossMeters]: cumulative up/down altitude.
 * [minAltitude]/[maxAltitude]: lowest/highest altitude; null when unknown.
 */
data class TrackStats(
    val distanceMeters: Double,
    val elapsedMs: Long,
    val movingMs: Long,
    val avgMovingSpeedMps: Double?,
    val maxSpeedMps: Double?,
    val gainMeters: Double,
    val lossMeters: Double,
    val minAltitude: Double?,
    val maxAltitude: Double?,
)
