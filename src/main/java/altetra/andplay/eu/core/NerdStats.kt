/*
 * Immutable bundle of track quality figures; nullable fields allow a value to be absent, while
 * counts and percentages are always present.
 */
package altetra.andplay.eu.core

data class NerdStats(
    val points: Int,
    val segments: Int,
    val medianIntervalMs: Long?,
    val longestGapMs: Long?,
    val longestGapEndMs: Long?,
    val gapsOver60s: Int,
    val timeInGapsMs: Long,
    val coveragePercent: Double?,
    val bestAccuracyMeters: Double?,
    val medianAccuracyMeters: Double?,
    val p90AccuracyMeters: Double?,
    val withSpeedPercent: Double,
    val withGpsAltitudePercent: Double,
    val withBarometerPercent: Double,
    val stationaryPercent: Double,
)
