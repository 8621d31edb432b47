/*
 * Builds the text and start time for the ongoing notification from recording state and an optional
 * message. The start time lives in boxes shared with the caller, and the last real content is
 * reused once the activity ends.
 */
package altetra.andplay.eu.recording

import kotlin.jvm.internal.Ref

internal class OngoingContentBuilder(
    private val startedFor: Ref.ObjectRef<String?>,
    private val startedAtMs: Ref.ObjectRef<Long?>,
) {
    private var last: RecordingService.OngoingContent? = null

    operator fun invoke(
        s: RecordingUiState,
        msg: String?,
    ): RecordingService.OngoingContent {
        // Once the activity is gone the last content is kept, so nothing re-posts "Starting…".
        if (s.activityId == null) last?.let { return it }
        // The start time is recomputed only when the activity changes. For example, elapsedMs
        // 30000 gives now minus 30 s.
        if (s.activityId != startedFor.element) {
            startedFor.element = s.activityId
            startedAtMs.element = if (s.activityId != null) {
                System.currentTimeMillis() - s.elapsedMs
            } else {
                null
            }
        }

        val text = when {
            s.activityId == null -> "Starting…"
            // When both are present they give two lines, with the message first.
            msg != null || s.writeError != null -> listOfNotNull(msg, s.writeError).joinToString("\n")
            else -> "Profile: ${s.profile.displayName}"
        }

        return RecordingService.OngoingContent(text, startedAtMs.element).also { if (s.activityId != null) last = it }
    }
}
