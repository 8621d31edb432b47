/*
 * Shows one recorded activity as a map, an elevation chart, statistics, a timeline of distance
 * marks and GPS quality figures, with a menu for back-to-start, editing, export, Health Connect,
 * sharing and deletion. The record is observed from the repository, and a Detail is derived from
 * it off the main thread by produceState. For a finished activity it is built once per record
 * emission; for a live one it is rebuilt on a timer. A single selected sample index lives in
 * ActivityDetailScreen and is passed to TrackMap, ElevationChart and Timeline, so picking in one
 * moves the others. Boolean flags swap the whole screen for the editor, the export or
 * back-to-start, and an early return skips the rest of the body.
 */
package altetra.andplay.eu.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import altetra.andplay.eu.core.ActivityType
import altetra.andplay.eu.core.Edits
import altetra.andplay.eu.core.LatLon
import altetra.andplay.eu.core.NerdStats
import altetra.andplay.eu.core.Sample
import altetra.andplay.eu.core.TimelineMark
import altetra.andplay.eu.core.TrackStats
import altetra.andplay.eu.core.TIMELINE_STEPS
import altetra.andplay.eu.core.cutSegments
import altetra.andplay.eu.core.defaultTimelineStep
import altetra.andplay.eu.core.editedRuns
import altetra.andplay.eu.core.nerdStats
import altetra.andplay.eu.core.timelineMarks
import altetra.andplay.eu.core.trackStats
import altetra.andplay.eu.data.ActivityRecord
import altetra.andplay.eu.data.ActivityRepository
import altetra.andplay.eu.health.HealthService
import altetra.andplay.eu.map.LatLonAccuracy
import altetra.andplay.eu.map.TrackMap
import altetra.andplay.eu.map.nearestSampleIndexAtDistance
import altetra.andplay.eu.recording.RecordingService
import altetra.andplay.eu.recording.RecordingUiState
import altetra.andplay.eu.ui.editor.TrackEditorScreen

// How often a live activity's detail is rebuilt while it's on screen.
private const val LIVE_REFRESH_MS = 5_000L

/**
 * A non-null live switches the screen into live mode, where the detail is rebuilt from the
 * recording service's track and the file actions are hidden.
 */
@Composable
fun ActivityDetailScreen(
    repository: ActivityRepository,
    activityId: String,
    live: RecordingUiState?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The flow is re-created only when activityId changes, and it starts at null, so until the
    // first emission the title is blank and no detail is built.
    val record by remember(activityId) { repository.observeActivity(activityId) }.collectAsState(initial = null)

    var menuOpen by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    // The selected sample index, shared by the chart crosshair, the map marker and the timeline.
    // Null when nothing is selected.
    var selected by remember { mutableStateOf<Int?>(null) }
    // null = auto (scale with distance); otherwise a user-picked mark interval in metres.
    var userStep by remember { mutableStateOf<Double?>(null) }
    // Each of these three flags replaces the whole screen with another composable, and clearing it
    // from that composable's close callback brings this screen back.
    var editing by remember { mutableStateOf(false) }
    var exporting by remember { mutableStateOf(false) }
    var backToStart by remember { mutableStateOf(false) }

    // The editor and the bundle export each take over the whole screen until closed.
    if (editing) {
        // The return skips everything below, including produceState, so the producer leaves
        // composition and is cancelled; when the editor closes, it re-enters and builds the detail
        // again from scratch.
        TrackEditorScreen(repository, activityId) { editing = false }
        return
    }

    if (exporting) {
        ExportBundleScreen(repository, activityId) { exporting = false }
        return
    }

    // Registered only when neither the editor nor the export is showing, because those paths
    // return before reaching it.
    BackHandler(onBack = onBack)

    // isLive is a key of the producer below, so the start or end of a recording restarts the
    // detail build in the other mode.
    val isLive = live != null

    // The detail is everything computed from the raw track — the split runs, cumulative distances,
    // the stats — built off the main thread. A live activity is rebuilt from the recording's
    // in-memory track every LIVE_REFRESH_MS rather than per fix.
    val detail by produceState<Detail?>(null, record, isLive) {
        // Until the record has loaded, the producer ends at once and detail keeps its initial
        // null.
        val a = record ?: return@produceState
        if (!isLive) {
            value = try {
                withContext(Dispatchers.Default) { detailWithEdits(repository, a) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toast.makeText(
                    context,
                    "Couldn't read this activity: ${e.message}",
                    Toast.LENGTH_LONG,
                ).show()
                // On failure the detail stays null, so the content area stays empty and every menu
                // item gated on it stays disabled.
                null
            }
        } else {
            // The loop ends only when the producer is cancelled, which happens at delay or
            // withContext. Each pass reads the service's current state rather than the live
            // parameter, so it picks up points added since the last rebuild, and it uses a fresh
            // Edits().
            while (true) {
                val track = RecordingService.state.value.track
                value = withContext(Dispatchers.Default) { detailOf(track, Edits()) }
                delay(LIVE_REFRESH_MS)
            }
        }
    }

    // Not keyed, so one HealthService is kept for as long as this screen stays in composition.
    val healthService = remember { HealthService(context) }

    // Saves the kept runs to Health Connect and reports the outcome.
    fun saveToHealth(): Job = scope.launch {
        val a = record ?: return@launch
        val det = detail ?: return@launch
        val r = healthService.save(a.id, a.name, a.type, det.runs)
        Toast.makeText(
            context,
            r.fold(
                { "Saved to Health Connect." },
                { "Couldn't save to Health Connect: ${it.message}" },
            ),
            Toast.LENGTH_LONG,
        ).show()
    }

    // The callback proceeds only when every entry in HealthService.PERMISSIONS was granted, so a
    // partial grant is reported the same way as a refusal.
    val healthPermission = rememberLauncherForActivityResult(
        contract = HealthService.requestPermissionContract(),
    ) { granted ->
        if (granted.containsAll(HealthService.PERMISSIONS)) saveToHealth()
        else Toast.makeText(context, "Health Connect access wasn't granted.", Toast.LENGTH_LONG).show()
    }

    // Back-to-start uses the live track while recording, otherwise the kept route.
    if (backToStart) {
        // The live track is tried first, then the built route. A finished activity whose detail
        // failed to load falls through to an empty list.
        val track = live?.track ?: detail?.flat ?: emptyList()
        val route = remember(track) { track.map { LatLon(it.lat, it.lon) } }
        BackToStartScreen(route) { backToStart = false }
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(record?.name ?: "", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("\u2039 Back") }
                },
                actions = {
                    Box {
                        // The Box anchors the dropdown to this button.
                        TextButton(onClick = { menuOpen = true }) { Text("Edit \u25BE") }
                        // Track actions are gated on the built route, so a recording without
                        // points offers none of them.
                        val route = detail?.flat?.isNotEmpty() == true
                        DropdownMenu(
                            expanded = menuOpen,
                            onDismissRequest = { menuOpen = false },
                        ) {
                            DropdownMenuItem(
                                text = { Text("Back to start\u2026") },
                                enabled = route,
                                onClick = {
                                    menuOpen = false
                                    backToStart = true
                                },
                            )
                            // Editing and file actions only apply to a finished recording.
                            if (live == null) {
                                // Enabled as soon as a detail exists, even one with an empty
                                // route, unlike the items gated on route.
                                DropdownMenuItem(
                                    text = { Text("Edit track\u2026") },
                                    enabled = detail != null,
                                    onClick = {
                                        menuOpen = false
                                        editing = true
                                    },
                                )
                                DropdownMenuItem(
                                    text = { Text("Export track bundle\u2026") },
                                    enabled = route,
                                    onClick = {
                                        menuOpen = false
                                        exporting = true
                                    },
                                )
                                // Shown only where Health Connect is available. When
                                // ensurePermission returns false nothing is saved here, and the
                                // launcher's callback is the other path to saveToHealth.
                                if (healthService.isAvailable()) DropdownMenuItem(
                                    text = { Text("Save to Health Connect") },
                                    enabled = route,
                                    onClick = {
                                        menuOpen = false
                                        scope.launch {
                                            if (healthService.ensurePermission(healthPermission)) saveToHealth()
                                        }
                                    },
                                )
                                DropdownMenuItem(
                                    text = { Text("Share") },
                                    enabled = route,
                                    onClick = {
                                        menuOpen = false
                                        scope.launch {
                                            // Works from the repository by id, not from the detail
                                            // built on this screen.
                                            shareActivityGpx(context, repository, activityId)
                                        }
                                    },
                                )
                                // Not gated on route, so an empty or unreadable activity can still
                                // be removed.
                                DropdownMenuItem(
                                    text = { Text("Delete") },
                                    onClick = {
                                        menuOpen = false
                                        showDelete = true
                                    },
                                )
                            }
                        }
                    }
                },
            )
        },
    ) { padding ->
        val d = detail
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The map, the chart and the timeline share one selected sample index.
            TrackMap(
                runs = d?.mapRuns.orEmpty(),
                cutSegments = d?.mapCuts.orEmpty(),
                me = live?.lastFix?.let { LatLonAccuracy(it.lat, it.lon, it.horizontalAccuracy) },
                marker = selected?.let { d?.flat?.getOrNull(it)?.let { s -> LatLon(s.lat, s.lon) } },
                onMarkerDrag = { selected = it },
                modifier = Modifier.fillMaxWidth().height(260.dp),
            )

            if (live != null) {
                // While live, show why recording is blocked and any write error.
                val blocked by RecordingService.blocked.collectAsState()
                // listOfNotNull drops the absent messages, giving zero, one or two banners.
                listOfNotNull(blocked, live.writeError).forEach { msg ->
                    Banner(msg, true)
                }
            }

            // While the detail is null, only the map and any banners are shown.
            if (d != null) {
                Column(
                    Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // Height over distance, same sample index as the map marker and the timeline.
                    ElevationChart(
                        lines = d.lines,
                        distances = d.distances,
                        highlightIndex = selected,
                        onHighlight = { selected = it },
                    )

                    Section("Statistics")
                    StatsGrid(statItems(record, d.stats))

                    // A picked interval overrides the distance-based default. Chips compare by
                    // exact Double equality, so if the default is not one of TIMELINE_STEPS, no
                    // chip shows as selected.
                    val step = userStep ?: defaultTimelineStep(d.stats.distanceMeters)
                    // Recomputed only when the detail or the step changes; for a live activity
                    // that means at most once per refresh.
                    val marks = remember(d, step) { timelineMarks(d.runs, step) }
                    Section("Timeline")
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TIMELINE_STEPS.forEach { metres ->
                            FilterChip(
                                selected = metres == step,
                                onClick = { userStep = metres },
                                label = { Text("Every ${formatMark(metres)}") },
                            )
                        }
                    }
                    // Picking a row selects the sample nearest that mark.
                    Timeline(marks) { mark ->
                        selected = nearestSampleIndexAtDistance(d.distances, mark.distanceMeters)
                    }

                    Section("Nerd stats")
                    // The stats distance is passed along so the points-per-km figure uses the same
                    // distance as the Statistics section.
                    StatsGrid(nerdItems(record, d.nerd, d.stats.distanceMeters))
                }
            }
        }
    }

    // Drawn after the Scaffold, so it appears over the content.
    if (showDelete) {
        AlertDialog(
            onDismissRequest = { showDelete = false },
            title = { Text("Delete activity?") },
            text = { Text("This removes the GPX file and recovery entry.") },
            confirmButton = {
                TextButton(onClick = {
                    showDelete = false
                    scope.launch {
                        // Steps run in order: delete the file, clear the recovery entry, then
                        // leave. If delete throws, a toast says so and the screen stays open.
                        deleteActivity(repository, activityId, {
                            // This runs only after deleteActivity calls back, inside the launched
                            // coroutine, so onBack fires after the file is gone.
                            RecordingService.clearRecovery(context, activityId)
                            onBack()
                        }, context)
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { showDelete = false }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun Section(title: String) {
    // Heading used above each block of the scrolling content.
    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun StatsGrid(items: List<Pair<String, String>>) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Items are laid out two per row. With 11 items, chunked(2) gives six rows, and the last
        // row holds one item.
        items.chunked(2).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { (title, value) -> DetailStat(title, value, Modifier.weight(1f)) }
                // A lone last item is paired with an empty weighted Box so it keeps half the width
                // instead of stretching across the row.
                if (row.size == 1) Box(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun DetailStat(title: String, value: String, modifier: Modifier) {
    // One tile of the stats grid; the value is capped at two lines so long texts don't grow the
    // row without bound.
    Column(
        modifier
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp))
            .padding(10.dp),
    ) {
        Text(
            title,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 2)
    }
}

@Composable
private fun Timeline(marks: List<TimelineMark>, onPick: (TimelineMark) -> Unit) {
    // With no marks, a short message replaces the table.
    if (marks.isEmpty()) {
        Text(
            "Not far enough yet for the first mark.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    Column(
        Modifier
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        // The header's weights, 0.8, 1.1, 1 and 0.8, match the data rows so the columns line up.
        Row(Modifier.padding(vertical = 6.dp)) {
            Text("Mark", Modifier.weight(0.8f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            Text("At", Modifier.weight(1.1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            Text("Since start", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            Text("Split", Modifier.weight(0.8f), textAlign = TextAlign.End, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        marks.forEachIndexed { i, mark ->
            if (i > 0) HorizontalDivider()
            Row(Modifier.fillMaxWidth().clickable { onPick(mark) }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The tnum feature asks for tabular figures so that digits line up from row to
                // row.
                Text(formatMark(mark.distanceMeters), Modifier.weight(0.8f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"), maxLines = 1)
                Text(formatTime(mark.reachedAtMs), Modifier.weight(1.1f), style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"), maxLines = 1)
                Text(formatDuration(mark.sinceStartMs), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"), maxLines = 1)
                Text(formatDuration(mark.intervalMs), Modifier.weight(0.8f), textAlign = TextAlign.End, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"), maxLines = 1)
            }
        }
    }
}

/**
 * The Date row appears only once the record has loaded, and missing speeds or altitudes show an em
 * dash.
 */
private fun statItems(record: ActivityRecord?, s: TrackStats): List<Pair<String, String>> = buildList {
    record?.let { add("Date" to formatDateTime(it.startMs)) }
    add("Distance" to formatDistance(s.distanceMeters))
    add("Duration" to formatDuration(s.elapsedMs))
    add("Moving time" to formatDuration(s.movingMs))
    val speed = s.avgMovingSpeedMps
    add("Avg moving speed" to (speed?.let(::formatSpeed) ?: "\u2014"))
    // Pace rows are only for hikes, walks and runs. A null record gives a null type, which is not
    // in the set, so the pace row is left out.
    if (record?.type in setOf(ActivityType.HIKE, ActivityType.WALK, ActivityType.RUN)) {
        add("Avg moving pace" to (speed?.let(::formatPace) ?: "\u2014"))
    }
    add("Max speed" to (s.maxSpeedMps?.let(::formatSpeed) ?: "\u2014"))
    add("Elevation gain" to formatMeters(s.gainMeters))
    add("Elevation loss" to formatMeters(s.lossMeters))
    add("Lowest" to (s.minAltitude?.let(::formatMeters) ?: "\u2014"))
    add("Highest" to (s.maxAltitude?.let(::formatMeters) ?: "\u2014"))
}

/**
 * Turns NerdStats into title/value pairs, and the meters helper prints one decimal or an em dash.
 */
private fun nerdItems(record: ActivityRecord?, n: NerdStats, distance: Double): List<Pair<String, String>> = buildList {
    fun meters(m: Double?): String =
        m?.let { String.format(Locale.getDefault(), "%.1f m", it) } ?: "\u2014"

    add("Points recorded" to n.points.toString())
    // Points divided by kilometres: 1200 points over 4000 m gives 1200 / 4 = 300. A zero distance
    // shows a dash instead of dividing.
    add("Points per km" to if (distance > 0) String.format(Locale.getDefault(), "%.0f", n.points / (distance / 1000.0)) else "\u2014")
    add("Segments" to n.segments.toString())
    // Milliseconds are shown as seconds with one decimal, so 1500 becomes "1.5 s".
    add("Typical fix interval" to (n.medianIntervalMs?.let { String.format(Locale.getDefault(), "%.1f s", it / 1000.0) } ?: "\u2014"))
    // The end time is appended only when it is known, giving for example "duration to time"; with
    // no gap at all, the row shows a dash.
    add("Longest gap" to (n.longestGapMs?.let { formatDuration(it) + (n.longestGapEndMs?.let { end -> " to ${formatTime(end)}" }.orEmpty()) } ?: "\u2014"))
    // Always shown, as the gap count and the total time spent in those gaps.
    add("Gaps over 1 min" to "${n.gapsOver60s} \u00b7 ${formatDuration(n.timeInGapsMs)}")
    add("GPS coverage" to (n.coveragePercent?.let(::formatPercent) ?: "\u2014"))
    add("Best accuracy" to meters(n.bestAccuracyMeters))
    add("Median accuracy" to meters(n.medianAccuracyMeters))
    add("90% within" to meters(n.p90AccuracyMeters))
    add("Fixes with speed" to formatPercent(n.withSpeedPercent))
    add("Fixes with GPS altitude" to formatPercent(n.withGpsAltitudePercent))
    add("Barometer readings" to formatPercent(n.withBarometerPercent))
    add("Marked stationary" to formatPercent(n.stationaryPercent))
    // These three rows need the record, so without it the list has 14 entries instead of 17.
    record?.let {
        add("Battery mode" to it.startChoice.title)
        add("Profile now" to it.currentProfile.displayName)
        add("Battery step-down" to if (it.batterySteppedDown) "Yes" else "No")
    }
}
