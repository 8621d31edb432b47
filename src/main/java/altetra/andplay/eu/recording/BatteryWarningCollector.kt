package altetra.andplay.eu.recording

import kotlinx.coroutines.flow.FlowCollector

/** Posts the low-battery warning whenever a low-battery decision is pending. */
internal class BatteryWarningCollector(
    private val service: RecordingService,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False leaves any posted warning alone; the text comes from the current engine state.
        if (value) RecordingNotifications.postBattery(service, RecordingService.lowBatteryText(service.engine.state.value))
    }
}
