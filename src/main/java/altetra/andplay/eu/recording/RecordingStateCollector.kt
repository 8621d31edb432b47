/*
 * Copies every emitted recording state into the service's shared _state holder, replacing the
 * previous value.
 */
package altetra.andplay.eu.recording

import kotlinx.coroutines.flow.FlowCollector

internal object RecordingStateCollector : FlowCollector<RecordingUiState> {
    override suspend fun emit(value: RecordingUiState) {
        RecordingService._state.value = value
    }
}
