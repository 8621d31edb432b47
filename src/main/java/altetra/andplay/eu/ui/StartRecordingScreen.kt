/*
 * Collects an activity type, an optional name, a battery mode and a map-prefetch flag, then on
 * Start walks a permission chain before passing those values to RecordingService.start. The chain
 * lives in the stored lambda onDone, and every activity-result launcher calls back into it, so
 * each answered prompt re-reads a permission snapshot and asks nextPermissionRequest for the next
 * missing item. The pending set records what was already asked in the current pass. When nothing
 * is left to ask, startGate decides between starting, pointing to app settings, or a warning
 * dialog. A weather view can replace the form, using its own location provider.
 */
package altetra.andplay.eu.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import altetra.andplay.eu.core.ActivityType
import altetra.andplay.eu.core.LatLon
import altetra.andplay.eu.core.StartChoice
import altetra.andplay.eu.permissions.PermissionRequest
import altetra.andplay.eu.permissions.StartGate
import altetra.andplay.eu.permissions.WarnChoice
import altetra.andplay.eu.permissions.appSettingsIntent
import altetra.andplay.eu.permissions.ignoreBatteryOptimizationIntent
import altetra.andplay.eu.permissions.nextPermissionRequest
import altetra.andplay.eu.permissions.readPermissionSnapshot
import altetra.andplay.eu.permissions.settingsIntent
import altetra.andplay.eu.permissions.settingsTarget
import altetra.andplay.eu.permissions.startGate
import altetra.andplay.eu.permissions.warningMessage
import altetra.andplay.eu.recording.HeadingLocationProvider
import altetra.andplay.eu.recording.RecordingPrefs
import altetra.andplay.eu.recording.RecordingService
import altetra.andplay.eu.weather.WeatherMonitor
import altetra.andplay.eu.weather.WeatherService
import altetra.andplay.eu.weather.WeatherSettings

/**
 * Pre-start form: activity, name, battery mode and map prefetch, plus the permission prompts that
 * run before a recording starts.
 */
@Composable
internal fun StartRecordingScreen(onCancel: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { RecordingPrefs(context) }
    // type and startChoice are both seeded from HIKE and must change together; the activity chips
    // below update both at once.
    var type by remember { mutableStateOf(ActivityType.HIKE) }
    // Battery mode last used for the selected activity type.
    var startChoice by remember { mutableStateOf(prefs.lastChoice(ActivityType.HIKE)) }
    var name by remember { mutableStateOf("") }
    // Map prefetch while recording; starts off.
    var prefetch by remember { mutableStateOf(false) }
    // Requests already launched in the current Start pass, handed to nextPermissionRequest with
    // each snapshot; the Start button empties it so a new tap starts the chain over.
    var pending by remember { mutableStateOf(setOf<PermissionRequest>()) }
    // Non-null shows the warning dialog for that gate result; any choice or a dismiss sets it back
    // to null.
    var decision by remember { mutableStateOf<StartGate.Warn?>(null) }
    var needsLocationSettings by remember { mutableStateOf(false) }
    // True shows the background-location explanation; each of its buttons clears it before
    // continuing.
    var background by remember { mutableStateOf(false) }
    // Disables Start once beginRecording runs; it goes back to false when startError becomes
    // non-null or when Start is pressed.
    var starting by remember { mutableStateOf(false) }
    // Set when the recording service fails to start.
    val startError by RecordingService.startError.collectAsState()

    // The weather report opens in place of the form.
    var showingWeather by remember { mutableStateOf(false) }
    // State declared above this return survives a trip to the weather view; anything remembered
    // below it is dropped and recreated when the form comes back.
    if (showingWeather) {
        StartWeather(onClose = { showingWeather = false })
        return
    }

    fun beginRecording() {
        val trimmed = name.trim()
        // A blank or whitespace-only name falls back to "<display name> – <formatted now>", so a
        // hike started with "  " is named after the hike type and the current date and time.
        val activityName = trimmed.ifEmpty { "${type.displayName} – ${formatDateTime(System.currentTimeMillis())}" }
        // Saved before the start attempt, so the next visit preselects this battery mode for this
        // type even if starting fails.
        prefs.setLastChoice(type, startChoice)
        starting = true
        RecordingService.start(context, type, activityName, startChoice, prefetch)
        // A failed start shows up in startError; keep the form usable then.
        if (RecordingService.startError.value != null) {
            starting = false
        }
    }

    // Holds the permission chain; the launcher callbacks re-enter it once a prompt is answered.
    var onDone by remember { mutableStateOf<() -> Unit>({}) }

    // The result map is ignored: re-entering the chain re-reads the snapshot, so a grant or a
    // denial shows up there. The callback reads onDone when it fires, so it always calls the
    // latest lambda.
    val multiLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { onDone() }

    // Launched only from the background dialog's confirm button; its result likewise re-enters the
    // chain.
    val bgLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { onDone() }

    // The result code is ignored; whether the exemption took effect is read from the next
    // snapshot.
    val batteryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { onDone() }

    // Step through whatever permission is still missing, then start.
    onDone = remember(context, multiLauncher, batteryLauncher, prefs) {
        {
            // Read again on every step, because the previous prompt may have changed it.
            val snapshot = readPermissionSnapshot(context)
            val next = nextPermissionRequest(snapshot, pending)
            if (next != null) {
                // Added before launching, so when the callback re-enters, nextPermissionRequest
                // already sees this request as asked.
                pending = pending + next
                when (next) {
                    // One system prompt covers fine and coarse location and notifications.
                    PermissionRequest.FOREGROUND ->
                        multiLauncher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.POST_NOTIFICATIONS,
                            ),
                        )
                    // Nothing is launched here; the dialog below explains first, then either
                    // launches the system prompt or continues the chain.
                    PermissionRequest.BACKGROUND -> background = true
                    // If no activity handles the intent, the catch calls onDone right away;
                    // pending already holds this request by then.
                    PermissionRequest.BATTERY_OPTIMIZATION -> try {
                        batteryLauncher.launch(ignoreBatteryOptimizationIntent(context))
                    } catch (_: ActivityNotFoundException) {
                        // Nothing handles the request on this device; move on to the next step.
                        onDone()
                    }
                }
            } else {
                // Reached only once nextPermissionRequest has nothing left to ask for this pass.
                when (val gate = startGate(snapshot)) {
                    StartGate.Ready -> beginRecording()
                    StartGate.NeedsLocation -> needsLocationSettings = true
                    is StartGate.Warn -> decision = gate
                }
            }
        }
    }

    // Re-enables Start for failures the service reports after beginRecording has returned.
    LaunchedEffect(startError) {
        if (startError != null) starting = false
    }

    // System back behaves like the Cancel button and leaves the service state untouched.
    BackHandler(onBack = onCancel)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Start a recording") },
                navigationIcon = {
                    TextButton(onClick = onCancel) { Text("Cancel") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Activity", style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Picking a type also reloads that type's last battery mode, replacing whatever
                // mode was chosen under the previous type.
                ActivityType.entries.forEach { t ->
                    FilterChip(
                        selected = t == type,
                        onClick = { type = t; startChoice = prefs.lastChoice(t) },
                        label = { Text(t.displayName) },
                    )
                }
            }
            // May stay empty; beginRecording then generates a name.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Name (optional)") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )

            Text("Battery mode", style = MaterialTheme.typography.titleSmall)

            // itemShape gets the index and the total so only the first and last segments get
            // rounded outer corners.
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                StartChoice.entries.forEachIndexed { i, choice ->
                    SegmentedButton(
                        selected = choice == startChoice,
                        onClick = { startChoice = choice },
                        shape = SegmentedButtonDefaults.itemShape(index = i, count = StartChoice.entries.size),
                        icon = {},
                    ) { Text(choice.title, maxLines = 1, style = MaterialTheme.typography.labelMedium) }
                }
            }

            // The subtitle follows the current selection.
            Footnote(startChoice.subtitle)

            Footnote(
                "Low battery always steps this down automatically, even in \"Do not mind\" — you'll be notified.",
            )

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Download the map around me whenever there is a chance", modifier = Modifier.weight(1f))
                Switch(checked = prefetch, onCheckedChange = { prefetch = it })
            }

            Footnote(
                "Probes for a connection every 5 minutes and fetches tiles when one's found, up to 50 km from where " +
                    "you start. Pauses automatically if the battery policy steps recording down.",
            )

            // The error stays visible until Start is pressed again, which clears it.
            startError?.let { failure -> Text(failure, color = MaterialTheme.colorScheme.error) }

            OutlinedButton(
                onClick = { showingWeather = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Settings are loaded when this label composes; a window of 12 reads "Check
                // weather (next 12h)".
                val window = WeatherSettings.load(context).forecastWindowHours
                Text("Check weather (next ${window}h)")
            }
            // The error is cleared first, so the check inside beginRecording only sees a new
            // failure, and pending is emptied so every request can be asked again.
            Button(
                onClick = {
                    // Clear a stale start error and re-check every permission from scratch.
                    RecordingService.clearStartError(); starting = false; pending = emptySet(); onDone()
                },
                enabled = !starting,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Start") }
        }
    }

    // Explains background location before the system prompt.
    if (background) {
        // The empty onDismissRequest keeps a tap outside from closing the dialog; the user has to
        // pick a button, and each button clears background.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Keep recording when the screen is off") },
            text = {
                Text(
                    "The site can't see your position while the screen is off without this.\n\n" +
                        "If the app still held it, then leaving the screen off for a moment would kill " +
                        "the ride mid-way — the battery-saving screen policy does exactly that — low " +
                        "battery made the same half-minute matter, and so does locking the bike up " +
                        "outside a shop.\n\n" +
                        "To stop, you press the button on this phone, which means somebody has to see " +
                        "it. If that somebody is not you, nobody stops it.\n\n" +
                        "Same rule for the time overpass.example's Overpass server isn't answering right now " +
                        "and your box for the whole walk, gated by the same switch above - and we are " +
                        "well mannered enough to ask what you asked for and to send nothing anywhere " +
                        "else.\n" +
                        "The plugin's weather and its OSM track live on the same map — though you " +
                        "can turn that off in Settings for people not keen on forecasts.\n\n" +
                        "The export goes nowhere unless you point it somewhere you control.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    background = false
                    bgLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                }) { Text("Only with it") }
            },
            dismissButton = {
                TextButton(onClick = {
                    background = false
                    onDone()
                }) { Text("Only while the screen is on") }
            },
        )
    }

    // The buttons come from the gate result, so their number and kind vary; each one clears
    // decision before acting.
    decision?.let { w ->
        AlertDialog(
            onDismissRequest = { decision = null },
            title = { Text("Start recording anyway?") },
            text = { Text(warningMessage(w.missing)) },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    w.choices.forEach { choice ->
                        TextButton(onClick = {
                            decision = null
                            when (choice) {
                                WarnChoice.CANCEL -> Unit
                                WarnChoice.START_ANYWAY -> beginRecording()
                                WarnChoice.OPEN_SETTINGS ->
                                    try {
                                        // Falls back to the app's own settings page when no
                                        // activity handles the targeted settings intent.
                                        context.startActivity(settingsIntent(context, settingsTarget(w.missing)))
                                    } catch (_: ActivityNotFoundException) {
                                        context.startActivity(appSettingsIntent(context))
                                    }
                            }
                        }) { Text(choice.label) }
                    }
                }
            },
        )
    }

    // Shown when the gate returns NeedsLocation. It only opens app settings and does not re-run
    // the chain on return, so the user has to press Start again.
    if (needsLocationSettings) {
        AlertDialog(
            onDismissRequest = { needsLocationSettings = false },
            title = { Text("Turn location access back on") },
            text = {
                Text(
                    "Recording can't see where you are — location access has been switched off. Opening the app " +
                        "settings, where you can switch it back on and then record.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    needsLocationSettings = false
                    context.startActivity(appSettingsIntent(context))
                }) { Text("Open settings") }
            },
            dismissButton = {
                TextButton(onClick = { needsLocationSettings = false }) { Text("Cancel") }
            },
        )
    }
}

/**
 * The weather report opened from the start form, with its own [HeadingLocationProvider] supplying
 * the position for the [WeatherMonitor].
 */
@Composable
private fun StartWeather(onClose: () -> Unit) {
    val context = LocalContext.current
    // A provider only for while this screen is open.
    val provider = remember { HeadingLocationProvider(context) }
    // Starts tracking when the view enters composition and stops when it leaves, so location runs
    // only while the weather report is open.
    DisposableEffect(provider) {
        provider.start()
        onDispose { provider.stop() }
    }
    // The first argument supplies the current time. Settings are reloaded on each call, and
    // lastLocation reads the provider at call time, returning null until both lat and lon are
    // known. onAlert does nothing here.
    val monitor = remember {
        WeatherMonitor(
            { System.currentTimeMillis() },
            fetchForecast = WeatherService::fetch,
            settings = { WeatherSettings.load(context) },
            lastLocation = {
                val f = provider.state.value
                if (f.lat != null && f.lon != null) LatLon(f.lat, f.lon) else null
            },
            onAlert = {},
        )
    }
    // Collected so this view recomposes when a fix arrives.
    val state by provider.state.collectAsState()
    // Fetch as soon as a position exists rather than waiting for a tap.
    LaunchedEffect(state.lat != null) {
        // Keyed on a Boolean, so this runs when the first fix appears rather than on every
        // movement, and it skips the refresh if forecasts are already loaded.
        if (state.lat != null && monitor.state.value.forecasts.isEmpty()) monitor.refreshNow()
    }
    WeatherScreen(
        monitor = monitor,
        monitorScope = null,
        onClose = onClose,
    )
}

/**
 * Small, muted text used for the explanatory lines under the form's controls.
 */
@Composable
internal fun Footnote(text: String) = Text(
    text,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodySmall,
)
