/*
 * Receives ongoing content and stores it on the service's ongoing field first. It then builds a
 * notification from the content's text and start time and posts it as an update.
 */
package altetra.andplay.eu.recording

import kotlinx.coroutines.flow.FlowCollector

internal class OngoingContentCollector(
    private val service: RecordingService,
) : FlowCollector<RecordingService.OngoingContent> {
    override suspend fun emit(value: RecordingService.OngoingContent) {
        service.ongoing = value
        val notification = RecordingNotifications.ongoing(
            service,
            value.text,
            value.startedAtMs,
        )
        RecordingNotifications.updateOngoing(service, notification)
    }
}
