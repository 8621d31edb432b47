/*
 * Forwards, for each recording state, only its awaitingLowBatteryDecision flag to the wrapped
 * Boolean collector.
 */
package altetra.andplay.eu.recording

import kotlinx.coroutines.flow.FlowCollector

internal class AwaitingLowBatteryFlagCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<RecordingUiState> {
    override suspend fun emit(s: RecordingUiState) {
        collector.emit(s.awaitingLowBatteryDecision)
    }
}
