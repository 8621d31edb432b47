/*
 * Reduces each recording state to whether a write error is present, and forwards that flag
 * downstream.
 */
package altetra.andplay.eu.recording

import kotlinx.coroutines.flow.FlowCollector

internal class WriteErrorFlagCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<RecordingUiState> {
    override suspend fun emit(s: RecordingUiState) {
        collector.emit(s.writeError != null)
    }
}
