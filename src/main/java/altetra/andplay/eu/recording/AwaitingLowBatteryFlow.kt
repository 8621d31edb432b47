package altetra.andplay.eu.recording

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps engine state to whether a low-battery decision is pending. */
internal class AwaitingLowBatteryFlow(
    private val flow: Flow<RecordingUiState>,
) : Flow<Boolean> {
    /**
     * Each collect starts a fresh upstream collection; flags keep the upstream order.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(AwaitingLowBatteryFlagCollector(collector))
    }
}
