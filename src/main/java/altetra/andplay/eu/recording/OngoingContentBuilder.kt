package altetra.andplay.eu.recording

import kotlin.jvm.internal.Ref

internal class OngoingContentBuilder(
    private val startedFor: Ref.ObjectRef<String?>,
    private val startedAtMs: Ref.ObjectRef<Long?>,
) {
    operator fun invoke(
        s: RecordingUiState,
        msg: String?,
    ): RecordingService.OngoingContent {
        // Start time is fixed once per activity id, so later states don't shift the chronometer.
        if (s.activityId != startedFor.element) {
            startedFor.element = s.activityId
            startedAtMs.element = if (s.activityId != null) {
                // Back-dates by elapsed time: now 100000 ms with elapsed 5000 gives 95000.
                System.currentTimeMillis() - s.elapsedMs
            } else {
                null
            }
        }

        val text = when {
            s.activityId == null -> "Starting…"
            msg != null || s.writeError != null -> listOfNotNull(msg, s.writeError).joinToString("\n")
            else -> "Profile: ${s.profile.displayName}"
        }

        return RecordingService.OngoingContent(text, startedAtMs.element)
    }
}
