/*
 * Wraps a recording-state flow as a Boolean flow of write-error presence. Upstream is collected
 * only when this flow itself is collected.
 */
package altetra.andplay.eu.recording

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WriteErrorFlow(
    private val flow: Flow<RecordingUiState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(WriteErrorFlagCollector(collector))
    }
}
