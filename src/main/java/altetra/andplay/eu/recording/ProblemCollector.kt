/*
 * Maps each emitted problem text to the notification: a non-null value is posted as the problem
 * text, and null calls cancelProblem.
 */
package altetra.andplay.eu.recording

import kotlinx.coroutines.flow.FlowCollector

/** Posts or clears the problem notification. */
internal class ProblemCollector(
    private val service: RecordingService,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) RecordingNotifications.postProblem(service, value) else RecordingNotifications.cancelProblem(service)
    }
}
