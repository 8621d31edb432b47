package altetra.andplay.eu.recording

import altetra.andplay.eu.core.ActivityType
import altetra.andplay.eu.core.SamplingProfile

/**
 * Events the recording service reports upward. Every method defaults to a no-op.
 */
interface RecordingCallbacks {
    /**
     * Defaults let an implementer override only the events it handles.
     */
    fun applyLocationSettings(profile: SamplingProfile, type: ActivityType) {}

    /** Null clears it. */
    fun onWriteErrorChanged(message: String?) {}

    fun onResumed(automatic: Boolean) {}

    fun onStepDown(message: String) {}
}
