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

internal val DetailsLabel: @Composable RowScope.() -> Unit = { Text("Details") }
internal val SettingsLabel: @Composable RowScope.() -> Unit = { Text("Settings") }
internal val WeatherLabel: @Composable RowScope.() -> Unit = { Text("Weather") }
internal val StopRecordingLabel: @Composable RowScope.() -> Unit = { Text("Stop & Save") }
internal val StopRecordingTitle: @Composable () -> Unit = { Text("Stop recording?") }
internal val ConfirmStopLabel: @Composable RowScope.() -> Unit = { Text("Stop & Save") }
internal val CancelLabel: @Composable RowScope.() -> Unit = { Text("Keep recording") }
internal val SaveFailedTitle: @Composable () -> Unit = { Text("Still recording") }
internal val OkLabel: @Composable RowScope.() -> Unit = { Text("OK") }
internal val LowBatteryTitle: @Composable () -> Unit = { Text("Battery is low") }
/**
 * This is the confirm button for the low-battery prompt. Because of the safe call, a tap does
 * nothing when RecordingService.engine is null; otherwise it asks the engine to dismiss the
 * prompt.
 */
internal val KeepRecordingButton: @Composable () -> Unit = {
    TextButton(onClick = {
        RecordingService.engine?.dismissLowBatteryPrompt()
    }) { Text("Keep recording") }
}
internal val StopAnywayLabel: @Composable RowScope.() -> Unit = { Text("Save & stop") }
