package altetra.andplay.eu.data

import altetra.andplay.eu.core.ActivityType
import altetra.andplay.eu.core.SamplingProfile
import altetra.andplay.eu.core.StartChoice

/** Domain record of an activity. */
data class ActivityRecord(
    val id: String,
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
    val batterySteppedDown: Boolean = false,
    val lowBatteryPrompted: Boolean = false,
)
