/*
 * Shows the finished activities as a list and lets each row be opened, shared as a GPX file or
 * deleted, with an empty-state message once the list is known to be empty. ActivityListScreen
 * collects the repository's finished-activity flow and renders one ActivityRow per entry. A row's
 * long-press menu either launches shareGpx in the screen's coroutine scope or stores the row in
 * toDelete, which brings up a confirmation dialog. shareGpx writes the file on the IO dispatcher
 * via writeGpx, hands it to shareFile, and turns any failure except cancellation into a toast.
 */
package altetra.andplay.eu.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import altetra.andplay.eu.core.GpxExporter
import altetra.andplay.eu.core.editedRuns
import altetra.andplay.eu.data.ActivityRepository
import altetra.andplay.eu.data.ActivitySummary
import altetra.andplay.eu.data.edits
import altetra.andplay.eu.export.ExportPaths
import altetra.andplay.eu.export.shareFile

/**
 * Uses LENGTH_LONG so that export error messages, which carry the exception text, stay readable.
 */
internal fun Context.showToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

/**
 * Formats in the device's time zone and locale, with a medium date and a short time.
 */
fun formatDateTime(epochMilli: Long): String =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .format(Instant.ofEpochMilli(epochMilli).atZone(ZoneId.systemDefault()))

/**
 * Must run on a coroutine tied to a UI lifetime, because cancellation is rethrown rather than
 * reported as an export failure.
 */
suspend fun shareGpx(context: Context, repository: ActivityRepository, id: String) {
    try {
        val paths = ExportPaths(context.cacheDir)
        val file = writeGpx(repository, id, paths)
        shareFile(context, file)
    } catch (e: CancellationException) {
        // Rethrown so that leaving the screen cancels the coroutine quietly instead of toasting a
        // cancellation as an error.
        throw e
    } catch (e: Exception) {
        context.showToast("Couldn't export this activity: ${e.message}")
    }
}

/**
 * Does the repository reads and the file write off the main thread and returns the written file
 * for sharing.
 */
private suspend fun writeGpx(repository: ActivityRepository, id: String, paths: ExportPaths): File =
    withContext(Dispatchers.IO) {
        // Takes only the current value of the flow. A deleted activity gives null, which becomes
        // the toast "Couldn't export this activity: it no longer exists".
        val activity = repository.observeActivity(id).first()
            ?: throw IllegalStateException("it no longer exists")
        val edits = repository.edits(activity)
        // Builds the segments the exporter writes from the stored samples combined with the
        // activity's edits.
        val segs = editedRuns(repository.samples(activity.id), edits)
        // The file is named after the activity and takes the "gpx" extension, under paths rooted
        // at the app's cache directory.
        val out = paths.newFile(activity.name, "gpx")
        out.writeText(GpxExporter.export(activity.name, activity.type, segs))
        out
    }

/**
 * Switches unit at 1000 m, so 1234 m shows as "1.2 km" and 850 m as "850 m".
 */
private fun formatRowDistance(meters: Double): String =
    if (meters >= 1000) String.format(Locale.getDefault(), "%.1f km", meters / 1000.0)
    else String.format(Locale.getDefault(), "%.0f m", meters)

/**
 * Truncates to whole minutes, so 3,900,000 ms gives 65 minutes, shown as "1h 5m". Anything under a
 * minute shows as "0m".
 */
private fun formatRowDuration(durationMs: Long): String {
    val totalMinutes = durationMs / 1000 / 60
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return (if (hours > 0) "${hours}h " else "") + "${minutes}m"
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("FunctionName") // Composable function named as UI element
fun ActivityListScreen(
    repository: ActivityRepository,
    onRecord: () -> Unit,
    onOpen: (String) -> Unit,
    onSettings: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on repository so the flow is not recreated on every recomposition. The null initial
    // value means "not loaded yet", which is kept apart from an empty list.
    val activities = remember(repository) { repository.observeFinished() }.collectAsState(initial = null)
    // Holds the activity waiting for delete confirmation. A non-null value shows the dialog.
    val toDelete = remember { mutableStateOf<ActivitySummary?>(null) }

    // Launched in the composition's scope, so an export still running when the screen leaves
    // composition is cancelled.
    fun share(activity: ActivitySummary): Job =
        scope.launch { shareGpx(context, repository, activity.id) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("x-tracker") },
                actions = {
                    TextButton(onClick = onSettings) { Text("Settings") }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = onRecord) { Text("Record") }
        },
    ) { padding ->
        val list = activities.value
        // The empty state appears only after the first emission. While loading, the list branch
        // renders with no items.
        if (list != null && list.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("No activities yet", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "Start your first recording with the button below.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = padding) {
                // Keying by id keeps each row's own state, such as an open menu, attached to the
                // same activity when the list changes.
                items(list ?: emptyList(), key = { it.id }) { activity ->
                    ActivityRow(
                        summary = activity,
                        onClick = { onOpen(activity.id) },
                        onShare = { share(activity) },
                        onDelete = { toDelete.value = activity },
                    )
                }
            }
        }
    }

    // Captured into a local so the confirm handler deletes this exact activity even after toDelete
    // is cleared.
    val target = toDelete.value
    if (target != null) {
        // Dismissing, cancelling and confirming all clear toDelete first, so the dialog closes
        // before the delete coroutine runs.
        AlertDialog(
            onDismissRequest = { toDelete.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        toDelete.value = null
                        scope.launch { deleteActivity(repository, target, context) }
                    },
                ) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { toDelete.value = null }) { Text("Cancel") }
            },
            title = { Text("Delete activity?") },
            text = { Text("\"${target.name}\" and its track will be deleted. This can't be undone.") },
        )
    }
}

/**
 * Tapping calls onClick. Long-pressing opens a menu whose items close it and then call onShare or
 * onDelete.
 */
@Composable
@Suppress("FunctionName") // Composable function named as UI element
internal fun ActivityRow(
    summary: ActivitySummary,
    onClick: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
) {
    val expanded = remember { mutableStateOf(false) }
    // Wraps the row and the menu in one Box so the dropdown is anchored to this row.
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = onClick, onLongClick = { expanded.value = true })
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                modifier = Modifier.size(32.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primary,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // Shows the first character of the type's display name as the badge. An empty
                    // name leaves the circle blank.
                    Text(
                        text = summary.type.displayName.take(1),
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                }
            }
            // The weight makes the name column take the leftover width, which pushes distance and
            // duration to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(summary.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    text = formatDateTime(summary.startMs),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(formatRowDistance(summary.distanceMeters), style = MaterialTheme.typography.bodyMedium)
                Text(
                    formatRowDuration(summary.elapsedMs),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            DropdownMenuItem(
                text = { Text("Share GPX") },
                onClick = { expanded.value = false; onShare() },
            )
            DropdownMenuItem(
                text = { Text("Delete") },
                onClick = { expanded.value = false; onDelete() },
            )
        }
    }
}
