/*
 * Shows a modal sheet of controls for the recording in progress and sends each change to the
 * recording engine that RecordingService holds. The type chips and the map switch read their
 * values from the passed activity, and the battery segments read from state. These controls
 * therefore show a change only after the caller recomposes the sheet with updated values. The name
 * is the exception: it is edited in local state and sent only through close().
 */
package altetra.andplay.eu.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import altetra.andplay.eu.core.ActivityType
import altetra.andplay.eu.core.SamplingProfile
import altetra.andplay.eu.data.ActivityRecord
import altetra.andplay.eu.recording.RecordingEngine
import altetra.andplay.eu.recording.RecordingService
import altetra.andplay.eu.recording.RecordingUiState

/**
 * Bottom sheet for changing the name, type, battery mode and map download
 * setting of the ongoing recording. A changed name is applied on close.
 */
@Composable
fun RecordingSettingsSheet(
    activity: ActivityRecord,
    state: RecordingUiState,
    onDismiss: () -> Unit,
) {
    // The engine may be null. In that case every control's callback does nothing, and close()
    // skips the rename but still dismisses.
    val engine = RecordingService.engine
    // The remember call has no key, so the field starts from activity.name on first composition
    // and ignores later outside renames while the sheet stays shown.
    var name by remember { mutableStateOf(activity.name) }

    // Both the swipe or scrim dismissal and the Done button come through here, so an edited name
    // is kept however the sheet is left. Rename is sent only on a real difference: editing "Run"
    // to "Run 2" and back to "Run" sends nothing.
    fun close() {
        if (name != activity.name) engine?.rename(name)
        onDismiss()
    }

    // ModalBottomSheet calls onDismissRequest when the user swipes the sheet down or taps outside
    // it.
    ModalBottomSheet(onDismissRequest = { close() }) {
        // The scroll keeps the lower controls reachable when the sheet is taller than the screen.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Recording Settings",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                // The title's weight(1f) takes the spare width, which pushes this button to the
                // row's end.
                TextButton(onClick = { close() }) { Text("Done") }
            }

            // --- What's being recorded -----------------------------------
            Text("Activity", style = MaterialTheme.typography.titleSmall)
            // Keystrokes only update the local name; the engine hears nothing until close().
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Activity name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The selection compares against activity.type rather than local state, so at most
                // one chip is lit, and the highlight moves only when a new activity arrives.
                ActivityType.entries.forEach { type ->
                    FilterChip(
                        selected = type == activity.type,
                        onClick = { engine?.setType(type) },
                        label = { Text(type.displayName) },
                    )
                }
            }

            // --- Battery mode --------------------------------------------
            Text("Battery mode", style = MaterialTheme.typography.titleSmall)
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // The segment shape depends on its index in the same entries list, which rounds
                // only the outer corners of the first and last segments.
                SamplingProfile.entries.forEachIndexed { index, profile ->
                    SegmentedButton(
                        selected = profile == state.profile,
                        onClick = { engine?.setProfile(profile) },
                        shape = SegmentedButtonDefaults.itemShape(index, SamplingProfile.entries.size),
                        icon = {},
                        label = {
                            Text(
                                profile.displayName,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        },
                    )
                }
            }
            // If there is no battery reading or percent, a dash is shown; a percent of 42 reads
            // "Battery: 42%.". The sentence about the 15% threshold is fixed text, not computed
            // here.
            Footnote(
                "Battery: ${state.battery?.percent?.let { "$it%" } ?: "—"}. " +
                    "The automatic policy can still force Battery saver at ≤15%, regardless of this choice."
            )

            // --- Map download --------------------------------------------
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "Download the map around me whenever there is a chance",
                    modifier = Modifier.weight(1f),
                )
                // As with the chips, the switch shows the engine's change only after a new
                // activity is passed in.
                Switch(
                    checked = activity.downloadMapOpportunistically,
                    onCheckedChange = { engine?.setDownloadMap(it) },
                )
            }
        }
    }
}
