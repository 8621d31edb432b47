package altetra.andplay.eu.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import altetra.andplay.eu.core.Edits
import altetra.andplay.eu.core.LatLon
import altetra.andplay.eu.core.Sample
import altetra.andplay.eu.core.editedRuns
import altetra.andplay.eu.data.ActivityRepository
import altetra.andplay.eu.map.LatLonAccuracy
import altetra.andplay.eu.map.TrackMap
import altetra.andplay.eu.recording.RecordingService
import altetra.andplay.eu.recording.RecordingUiState

/** The map runs are rebuilt once per this many new track points rather than on every sample. */
private const val MAP_REFRESH_POINTS = 10

private const val STOP_FAILED =
    "Couldn't save everything, so alteTra is still recording and nothing has been " +
        "given up. Free up storage and try again."

/**
 * Live view while recording: the stats and the track map, with access to this activity's
 * settings, the weather screen and stopping.
 */
@Composable
fun RecordingScreen(
    repository: ActivityRepository,
    activityId: String,
    state: RecordingUiState,
    onDetails: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on activityId, so the flow is only rebuilt when the id changes. Until it first emits,
    // activity is null and the title is empty.
    val activity by remember(activityId) { repository.observeActivity(activityId) }.collectAsState(initial = null)
    val blocked by RecordingService.blocked.collectAsState()
    var confirmStop by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var stopFailed by remember { mutableStateOf(false) }
    var showingWeather by remember { mutableStateOf(false) }

    // Stops the service; the failure dialog shows whenever it couldn't save everything.
    fun stop(): Job = scope.launch {
        // Each stop attempt overwrites the flag, so a later successful stop clears an earlier
        // failure.
        stopFailed = !RecordingService.stop()
    }

    val weather = RecordingService.weather
    // The weather screen takes over the whole screen rather than showing as a dialog over the recording.
    if (showingWeather && weather != null) {
        val (monitor, weatherScope) = weather
        WeatherScreen(monitor, weatherScope) { showingWeather = false }
        // Returning here also skips the settings sheet and both dialogs, but their remembered
        // flags survive, so an open dialog reappears when the weather screen closes.
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    // Kept on a single line, ellipsized when too long.
                    Text(activity?.name ?: "", maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                actions = {
                    Text(
                        text = state.battery?.percent?.let { "$it%" } ?: "—",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    TextButton(onClick = onDetails) { DetailsLabel() }
                    TextButton(onClick = { showSettings = true }) { SettingsLabel() }
                },
            )
        },
    ) { padding ->
        val track = state.track
        // The key steps only when the track size crosses a multiple of MAP_REFRESH_POINTS, so
        // sizes 20 to 29 share key 2 and the map keeps the runs built when the key last changed. A
        // shrinking track also changes the key.
        val runs = remember(track.size / MAP_REFRESH_POINTS) { toMapRuns(track) }
        Column(Modifier.padding(padding)) {
            TrackMap(
                runs = runs,
                modifier = Modifier.fillMaxWidth().height(260.dp),
                me = state.lastFix?.let { LatLonAccuracy(it.lat, it.lon, it.horizontalAccuracy) },
                follow = true,
            )
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Errors come first (blocked, then write error), above the informational step-down
                // message.
                blocked?.let { Banner(text = it, isError = true) }
                state.writeError?.let { Banner(text = it, isError = true) }
                state.stepDownMessage?.let { Banner(text = it, isError = false) }

                StatRow("Elapsed" to formatDuration(state.elapsedMs), "Moving" to formatDuration(state.movingMs))
                StatRow("Distance" to formatDistance(state.distance), "Elevation gain" to formatMeters(state.gain))
                StatRow(
                    "Altitude" to (displayAltitude(state)?.let(::formatMeters) ?: "—"),
                    "Profile" to state.profile.displayName,
                )

                OutlinedButton(
                    onClick = { showingWeather = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = weather != null,
                ) { WeatherLabel() }

                Spacer(Modifier.padding(4.dp))
                Button(
                    onClick = { confirmStop = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                ) { StopRecordingLabel() }
            }
        }
    }

    if (showSettings) {
        // While activity is still null the flag stays set, and the sheet opens once the activity
        // arrives.
        activity?.let { a -> RecordingSettingsSheet(a, state) { showSettings = false } }
    }

    if (confirmStop) {
        AlertDialog(
            onDismissRequest = { confirmStop = false },
            title = { StopRecordingTitle() },
            confirmButton = {
                TextButton(onClick = {
                    confirmStop = false
                    stop()
                }) { ConfirmStopLabel() }
            },
            dismissButton = { TextButton(onClick = { confirmStop = false }) { CancelLabel() } },
        )
    }

    if (stopFailed) {
        AlertDialog(
            onDismissRequest = { stopFailed = false },
            title = { SaveFailedTitle() },
            text = { Text(state.writeError?.let { "$STOP_FAILED\n\n$it" } ?: STOP_FAILED) },
            confirmButton = { TextButton(onClick = { stopFailed = false }) { OkLabel() } },
        )
    }
}

/**
 * The alerts a recording raises to the user: the temporary step-down message and the
 * low-battery prompt.
 */
@Composable
fun RecordingAlerts(state: RecordingUiState, scope: CoroutineScope) {
    val context = LocalContext.current

    // The step-down message clears itself after four seconds.
    state.stepDownMessage?.let { message ->
        LaunchedEffect(message) {
            delay(4_000)
            // With no engine, nothing is dismissed and the message stays.
            RecordingService.engine?.dismissStepDownMessage()
        }
    }

    if (state.awaitingLowBatteryDecision) {
        AlertDialog(
            onDismissRequest = { RecordingService.engine?.dismissLowBatteryPrompt() },
            title = { LowBatteryTitle() },
            text = { Text(RecordingService.lowBatteryText(state)) },
            confirmButton = { KeepRecordingButton() },
            dismissButton = {
                TextButton(onClick = {
                    RecordingService.engine?.dismissLowBatteryPrompt()
                    scope.launch {
                        // If the service couldn't save everything it keeps recording; say so.
                        if (!RecordingService.stop()) {
                            // This composable keeps no failure flag, so a failed stop is reported
                            // only by this toast.
                            Toast.makeText(context, STOP_FAILED, Toast.LENGTH_LONG).show()
                        }
                    }
                }) { StopAnywayLabel() }
            },
        )
    }
}

@Composable
fun Banner(text: String, isError: Boolean) {
    Text(
        text = text,
        color = if (isError) MaterialTheme.colorScheme.onErrorContainer
        else MaterialTheme.colorScheme.onSecondaryContainer,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isError) MaterialTheme.colorScheme.errorContainer
                else MaterialTheme.colorScheme.secondaryContainer,
                RoundedCornerShape(10.dp),
            )
            .padding(12.dp),
    )
}

@Composable
private fun StatRow(left: Pair<String, String>, right: Pair<String, String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Equal weights split the row into two same-width halves.
        Stat(left.first, left.second, Modifier.weight(1f))
        Stat(right.first, right.second, Modifier.weight(1f))
    }
}

@Composable
private fun Stat(title: String, value: String, modifier: Modifier) {
    Column(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp))
            .padding(10.dp),
    ) {
        Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        // The value is limited to one line with no ellipsis, so an overlong value is clipped.
        Text(value, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.titleLarge)
    }
}

/** The recorder's altitude, falling back to the GPS altitude of the last fix. */
private fun displayAltitude(state: RecordingUiState): Double? = state.altitude ?: state.lastFix?.altitudeGps

/**
 * Each edited run becomes one list of map coordinates. Splits between runs stay separate lists, so
 * the map draws no line across them.
 */
private fun toMapRuns(samples: List<Sample>): List<List<LatLon>> =
    editedRuns(samples, Edits()).map { run -> run.map { LatLon(it.lat, it.lon) } }
