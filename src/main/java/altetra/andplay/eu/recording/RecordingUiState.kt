package altetra.andplay.eu.recording

import altetra.andplay.eu.core.Sample
import altetra.andplay.eu.core.SamplingProfile

/**
 * State of a recording session as shown to the user.
 */
data class RecordingUiState(
    val activityId: String? = null,
    val elapsedMs: Long = 0L,
    val movingMs: Long = 0L,
    val distance: Double = 0.0,
    val gain: Double = 0.0,
    val altitude: Double? = null,
    val profile: SamplingProfile = SamplingProfile.BALANCED,
    val battery: BatteryReading? = null,
    val track: List<Sample> = emptyList(),
    val lastFix: Sample? = null,
    val stepDownMessage: String? = null,
    val awaitingLowBatteryDecision: Boolean = false,
    val writeError: String? = null,
    val batterySteppedDown: Boolean = false,
    val downloadMap: Boolean = false,
)

/**
 * What to do about an interrupted recording on launch.
 */
internal sealed interface Recovery {
  /**
   * recoveryDecision returns None whenever the service runs, even with an open activity in the
   * database.
   */
  data object None : Recovery // a live session exists or nothing to recover
  data object AutoResume : Recovery // we know this was the active session: resume it
  /**
   * Chosen when the stored marker is null, as after a force stop, or names another activity.
   */
  data object Prompt : Recovery // unknown cause: ask the user
}
