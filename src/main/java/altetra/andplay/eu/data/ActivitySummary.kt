package altetra.andplay.eu.data

import altetra.andplay.eu.core.ActivityType

/**
 * A saved activity together with its stored distance and elapsed time.
 */
data class ActivitySummary(
    val id: String,
    val type: ActivityType,
    val name: String,
    val startMs: Long,
    val endMs: Long,
    val distanceMeters: Double,
    val elapsedMs: Long,
)
