/*
 * Shows a track editor for one activity: it loads the samples, any saved edits and a trim
 * suggestion off the main thread, then keeps the editable state in Compose state. Each button
 * replaces that state with a new value returned by one of its methods. On every recomposition the
 * body turns the state into edits. Remembered values (kept runs, map lines, preview stats) are
 * rebuilt only when those edits change. Save writes the edits through the repository and closes
 * the screen. Split calls the repository directly with the current end-trim time. Back, from the
 * top bar or the system, closes at once or first asks to discard unsaved edits.
 */
package altetra.andplay.eu.ui.editor

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import altetra.andplay.eu.core.LatLon
import altetra.andplay.eu.core.cutSegments
import altetra.andplay.eu.core.editedRuns
import altetra.andplay.eu.data.ActivityRepository
import altetra.andplay.eu.map.TrackMap
import altetra.andplay.eu.ui.formatDistance
import altetra.andplay.eu.ui.formatDuration
import altetra.andplay.eu.ui.formatTime

/**
 * Fullscreen track editor: trim handles, removed segments, smart-cut
 * suggestion buttons, split at the end-trim point, live preview stats,
 * and Back = discard with confirm / Save = persist edits.
 *
 * Edits are only ever written on Save; nothing is persisted incrementally.
 */
@Composable
fun TrackEditorScreen(repository: ActivityRepository, activityId: String, onClose: () -> Unit) {
    // Captured here so the toast helper and the coroutines below can show messages without reading
    // the composition local again.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Samples and suggestion go in loaded and never change after loading, while editor holds
    // everything the user can change. Both stay null until the load effect finishes, and the body
    // renders nothing until both are set.
    var loaded by remember { mutableStateOf<Loaded?>(null) }
    var editor by remember { mutableStateOf<EditorState?>(null) }
    // True while the timeline is in segment-removal mode. It is passed to EditorTimeline and
    // toggled by the Remove/Done buttons.
    var removing by remember { mutableStateOf(false) }
    // Once the user taps Dismiss, the suggestion box stays hidden for the rest of this
    // composition.
    var showSuggestions by remember { mutableStateOf(true) }
    var showSplit by remember { mutableStateOf(false) }
    // Set while a save or split coroutine runs, to disable Save and Split so a second request
    // can't start on top of the first.
    var busy by remember { mutableStateOf(false) }
    var confirmDiscard by remember { mutableStateOf(false) }

    // A null editor (still loading) counts as not dirty, so Back during loading closes at once
    // instead of asking.
    fun requestClose() {
        if (editor?.isDirty() == true) confirmDiscard = true else onClose()
    }

    fun toast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    // System back is discard-with-confirm too.
    BackHandler { requestClose() }

    // Keyed on activityId, so a different id reloads. Leaving the composition cancels the load.
    LaunchedEffect(activityId) {
        try {
            // Loading runs on the IO dispatcher. A non-null result is destructured below into
            // samples, existing edits and the suggestion.
            val data = withContext(Dispatchers.IO) { loadEditorData(repository, activityId) }
            // A null result closes the screen silently, with no toast.
            if (data == null) {
                onClose() // nothing editable to show
            } else {
                val (samples, existingEdits, suggestion) = data
                loaded = Loaded(samples, suggestion)
                editor = EditorState.of(samples, existingEdits)
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so that leaving the screen mid-load doesn't fall into the
            // generic catch, show an error toast and call onClose.
            throw ce
        } catch (e: Exception) {
            // Any other load failure shows the message and closes, because there is no state to
            // edit.
            toast("Couldn't open this activity: ${e.message}")
            onClose()
        }
    }

    // The editor state is read once when the coroutine starts. The screen closes only after
    // saveEdits returns. On failure it stays open with the edits intact, so the user can retry.
    fun save(): Job = scope.launch {
        // Before loading finishes there is nothing to save, and busy is never set.
        val state = editor ?: return@launch
        busy = true
        try {
            repository.saveEdits(activityId, state.toEdits())
            onClose()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            toast("Couldn't save the edits: ${e.message}. Nothing was changed.")
        } finally {
            // Reset in finally, so Save becomes usable again after both failure and cancellation.
            busy = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Edit track") },
                navigationIcon = {
                    TextButton(onClick = { requestClose() }) { Text("Back") }
                },
                actions = {
                    TextButton(
                        onClick = { save() },
                        enabled = editor != null && !busy,
                    ) { Text("Save") }
                },
            )
        },
    ) { padding ->
        val state = editor
        val data = loaded
        // Returning from the Scaffold content leaves the padded area blank while data loads.
        if (state == null || data == null) return@Scaffold // still loading

        // Edits are rebuilt from the state on each recomposition. The remember keys below compare
        // by equality, so an equal edits value keeps the cached runs and everything derived from
        // them.
        val edits = state.toEdits()
        val samples = data.samples
        // Runs are the sample sequences that survive the current trim and exclusions. The map
        // lines and the preview both come from them.
        val runs = remember(edits) { editedRuns(samples, edits) }
        val runLines = remember(runs) {
            runs.map { run -> run.map { LatLon(it.lat, it.lon) } }
        }
        // The second polyline set for the map, derived from all samples and the kept runs.
        val polylineSegments = remember(runs) {
            cutSegments(samples, runs).map { seg -> seg.map { LatLon(it.lat, it.lon) } }
        }
        // Keyed on runs, so the preview is computed from exactly what Save would keep.
        val preview = remember(runs) { previewOf(runs) }

        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            val suggestion = data.suggestion
            // The box appears only if it hasn't been dismissed and at least one of the two cut
            // times is present. Each button inside appears only for its own non-null value.
            if (showSuggestions &&
                (suggestion.headCutEndMs != null || suggestion.tailCutStartMs != null)
            ) {
                // Applying a suggestion only changes the editor state; nothing
                // is saved until Save.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0x26FFCC00), shape = RoundedCornerShape(10.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    suggestion.tailCutStartMs?.let { tailStart ->
                        Text(
                            "Looks like you started driving at " +
                                "${formatTime(tailStart)} — trim here?"
                        )
                        // The state captured at this composition is passed in. Tapping replaces
                        // editor, which recomposes with the new trim.
                        Button(onClick = {
                            editor = state.applyTailSuggestion(suggestion)
                        }) { Text("Trim end") }
                    }
                    suggestion.headCutEndMs?.let { headEnd ->
                        Text(
                            "Looks like recording started while driving, until " +
                                "${formatTime(headEnd)} — trim here?"
                        )
                        Button(onClick = {
                            editor = state.applyHeadSuggestion(suggestion)
                        }) { Text("Trim start") }
                    }
                    // Hides the box without touching the edits. The suggestion can't be reapplied
                    // from here afterwards.
                    TextButton(onClick = { showSuggestions = false }) { Text("Dismiss") }
                }
            }

            TrackMap(
                runLines,
                polylineSegments,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp),
            )

            // The timeline receives the state and the removal mode and reports each change through
            // the callback, which replaces editor.
            EditorTimeline(samples, state, removing, { editor = it })
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Shows the current trim handle times, left for start and right for end.
                Text(formatTime(state.trimStartMs), style = MaterialTheme.typography.labelMedium)
                Text(formatTime(state.trimEndMs), style = MaterialTheme.typography.labelMedium)
            }

            // While removing, the button uses the error colour so the mode stands out. Tapping it
            // only leaves the mode and keeps any exclusions made.
            if (removing) {
                Button(
                    onClick = { removing = false },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                    ),
                ) { Text("Done removing") }
            } else {
                OutlinedButton(onClick = { removing = true }) { Text("Remove a segment") }
            }

            if (state.exclusions.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Removed segments",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold)
                    // One row per exclusion. Restore replaces editor with the state minus that
                    // exclusion, so the samples return to the runs and the preview.
                    state.exclusions.forEach { ex ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "${formatTime(ex.startMs)} – ${formatTime(ex.endMs)}",
                                modifier = Modifier.weight(1f),
                            )
                            TextButton(onClick = { editor = state.removeExclusion(ex) }) {
                                Text("Restore")
                            }
                        }
                    }
                }
            }

            // Live preview stats, recomputed from the same edits that would
            // be saved.
            Row {
                // Each stat takes weight 1f, so the row splits into three equal columns.
                Preview("Distance", formatDistance(preview.distanceMeters), Modifier.weight(1f))
                Preview("Moving time", formatDuration(preview.movingMs), Modifier.weight(1f))
                Preview("Samples kept", preview.samplesKept.toString(), Modifier.weight(1f))
            }

            // Split section — irreversible, so it asks for confirmation first.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant,
                        shape = RoundedCornerShape(10.dp),
                    )
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Split into two activities",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold)
                Text("Uses the current end-trim handle position as the cut point.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Enabled only when the state allows a split and no save or split is running. The
                // label shows the cut time that would be used.
                FilledTonalButton(
                    onClick = { showSplit = true },
                    enabled = state.canSplit && !busy,
                ) { Text("Split at ${formatTime(state.trimEndMs)}") }
            }

            // Revert-all is direct, without a confirm dialog.
            TextButton(
                onClick = { editor = state.revertAll() },
                enabled = state.hasEdits,
            ) {
                // Red only while there are edits to revert. Otherwise Unspecified lets the
                // disabled button use its default colour.
                Text(
                    "Revert all edits",
                    color = if (state.hasEdits) MaterialTheme.colorScheme.error
                    else Color.Unspecified,
                )
            }
        }
    }

    // Discard closes without saving. Dismissing the dialog or tapping Keep editing leaves the
    // state untouched.
    if (confirmDiscard) {
        AlertDialog(
            onDismissRequest = { confirmDiscard = false },
            confirmButton = {
                TextButton(onClick = { confirmDiscard = false; onClose() }) { Text("Discard") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDiscard = false }) { Text("Keep editing") }
            },
            title = { Text("Discard edits?") },
            text = { Text("You have unsaved edits. Discard them?") },
        )
    }

    if (showSplit) {
        // A snapshot of the editor at the time the dialog composes, used for both the message and
        // the cut point.
        val state = editor
        AlertDialog(
            onDismissRequest = { showSplit = false },
            confirmButton = {
                TextButton(onClick = {
                    showSplit = false
                    if (state != null) {
                        // Read before launching, so the split uses the handle position at the
                        // moment Split was tapped even if the state changes later.
                        val trimEndMs = state.trimEndMs
                        scope.launch {
                            busy = true
                            try {
                                // A null result means no split happened, per the toast. A non-null
                                // result closes the editor, whose loaded data no longer matches
                                // the activity.
                                if (repository.split(activityId, trimEndMs) != null) onClose()
                                else toast("Couldn't split here: one part would be empty.")
                            } catch (ce: CancellationException) {
                                throw ce
                            } catch (e: Exception) {
                                toast("Couldn't split this activity: ${e.message}")
                            } finally {
                                // Cleared in finally so the buttons return after success, failure
                                // or cancellation.
                                busy = false
                            }
                        }
                    }
                }) { Text("Split") }
            },
            dismissButton = {
                TextButton(onClick = { showSplit = false }) { Text("Cancel") }
            },
            title = { Text("Split activity?") },
            text = {
                Text(
                    "Everything from ${state?.let { formatTime(it.trimEndMs) }} moves to a " +
                        "new activity. Both lose their edits, and this can't be undone."
                )
            },
        )
    }
}

/**
 * A small label-over-value column. The caller's modifier carries the weight that sizes it within
 * the stats row.
 */
@Composable
private fun Preview(title: String, value: String, modifier: Modifier) {
    Column(modifier) {
        Text(title, style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
    }
}
