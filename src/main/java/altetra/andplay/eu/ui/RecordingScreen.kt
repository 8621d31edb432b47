/*
 * Holds fixed English labels for a recording screen's buttons and dialogs as top-level composable
 * lambdas, so every caller shares one instance. The RowScope ones fit a button's content slot, and
 * the plain ones fit slots with no receiver.
 */
package altetra.andplay.eu.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import altetra.andplay.eu.recording.RecordingService

private val detailsLabel: @Composable RowScope.() -> Unit = { Text("Details") }
private val settingsLabel: @Composable RowScope.() -> Unit = { Text("Settings") }
private val weatherLabel: @Composable RowScope.() -> Unit = { Text("Weather") }
private val stopAndSaveButtonLabel: @Composable RowScope.() -> Unit = { Text("Stop & Save") }
private val stopRecordingTitle: @Composable () -> Unit = { Text("Stop recording?") }
private val stopAndSaveDialogLabel: @Composable RowScope.() -> Unit = { Text("Stop & Save") }
private val keepRecordingLabel: @Composable RowScope.() -> Unit = { Text("Keep recording") }
private val stillRecordingText: @Composable () -> Unit = { Text("Still recording") }
private val okLabel: @Composable RowScope.() -> Unit = { Text("OK") }
private val batteryLowText: @Composable () -> Unit = { Text("Battery is low") }
/**
 * This is the confirm button for the low-battery prompt. Because of the safe call, a tap does
 * nothing when RecordingService.engine is null; otherwise it asks the engine to dismiss the
 * prompt.
 */
private val batteryLowDialogConfirm: @Composable () -> Unit = {
    TextButton(onClick = {
        RecordingService.engine?.dismissLowBatteryPrompt()
    }) { Text("Keep recording") }
}
private val saveAndStopLabel: @Composable RowScope.() -> Unit = { Text("Save & stop") }
