package altetra.andplay.eu.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import altetra.andplay.eu.data.ActivityRecord
import altetra.andplay.eu.data.ActivityRepository
import altetra.andplay.eu.health.HealthAutoSave
import altetra.andplay.eu.permissions.appSettingsIntent
import altetra.andplay.eu.permissions.hasPreciseLocation
import altetra.andplay.eu.recording.RecordingNotifications
import altetra.andplay.eu.recording.RecordingPrefs
import altetra.andplay.eu.recording.RecordingService
import altetra.andplay.eu.recording.Recovery
import altetra.andplay.eu.recording.recoveryDecision
import altetra.andplay.eu.recording.RestartWatchdog

private const val RECOVERY_MESSAGE =
    "alteTra found a recording that didn't finish cleanly, likely from the app or phone being " +
        "killed mid-activity."

/**
 * Root composable: switches between the activity list, start, settings, live recording and detail
 * screens, and shows the interrupted-recording dialog on top.
 */
@Composable
fun App(repository: ActivityRepository) {
    val context = LocalContext.current
    val recording by RecordingService.state.collectAsState()
    val startError by RecordingService.startError.collectAsState()
    var showStart by remember { mutableStateOf(false) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var showSettings by remember { mutableStateOf(false) }
    var recoveryActivity by remember { mutableStateOf<ActivityRecord?>(null) }
    var recoveryError by remember { mutableStateOf<String?>(null) }
    // Incremented after any recovery action, forcing the recheck effect below to rerun.
    var recheck by remember { mutableIntStateOf(0) }
    // Refreshed alongside recovery checks so the dialog can surface an "Open settings" shortcut.
    var locationMissing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Re-check for an interrupted recording while the lifecycle is resumed, and again whenever the
    // running state, the start error or [recheck] changes.
    val owner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the collection restarts only if the owner changes.
    LaunchedEffect(owner) {
        // collectLatest cancels an in-flight check when a newer emission arrives.
        owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            combine(
                RecordingService.running,
                RecordingService.startError,
                snapshotFlow { recheck },
            ) { running, error, _ -> running to error }.collectLatest { (running, error) ->
                locationMissing = !context.hasPreciseLocation()
                // Matches only this exact error text; any other start error, or this one while
                // precise location is still missing, falls through to the recovery check.
                if (
                    error ==
                        "Location access was removed, so recording can't continue. Your track is saved up to the gap. Open alteTra to fix it." &&
                        !locationMissing
                ) {
                    // Location was restored; drop the stale location-lost error.
                    RecordingService.clearStartError()
                    // Skips the recovery check for this pass. If clearing changes startError,
                    // combine emits again and the next pass runs the check.
                    return@collectLatest
                }
                // Each pass replaces the dialog's record, so a null result closes an open dialog.
                recoveryActivity = checkRecovery(context, repository, running, error) {
                    recoveryError = it
                }
            }
        }
    }
    // Once a recording starts, drop the Start Recording screen. Lives here because that screen
    // leaves the composition as soon as activityId becomes non-null.
    LaunchedEffect(recording.activityId) {
        // Only clears the flag; nothing here sets it back to true.
        if (recording.activityId != null) showStart = false
    }

    val activeId = recording.activityId
    when {
        // An open detail screen wins over the live recording screen. live is passed only when
        // the detail shows the activity being recorded.
        selectedId != null ->
            ActivityDetailScreen(
                repository,
                selectedId!!,
                live = recording.takeIf { it.activityId == selectedId },
            ) { selectedId = null }
        // Tapping opens the detail for the active id; going back sets selectedId to null and
        // returns here.
        activeId != null ->
            RecordingScreen(repository, activeId, recording) { selectedId = activeId }
        // Start is checked before settings, so if both flags are set the start screen shows.
        showStart -> StartRecordingScreen(onCancel = { showStart = false })
        showSettings -> SettingsScreen(onBack = { showSettings = false })
        else ->
            ActivityListScreen(
                repository,
                onRecord = { showStart = true },
                onOpen = { selectedId = it },
                onSettings = { showSettings = true },
            )
    }

    // Recording alerts are shown over whichever screen is visible.
    if (activeId != null) {
        RecordingAlerts(recording, scope)
    }

    // onDismissRequest does nothing, so back or an outside tap can't close the dialog; only its
    // buttons do.
    recoveryActivity?.let { interrupted ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Interrupted recording found") },
            text = {
                Column {
                    Text(RECOVERY_MESSAGE)
                    // A start error is shown in preference to a recovery error.
                    val message = startError ?: recoveryError
                    if (message != null) {
                        Spacer(Modifier.height(12.dp))
                        Text(message)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    recoveryError = null
                    recoveryActivity = null
                    RecordingService.resume(context, interrupted.id, false)
                    recheck += 1
                }) { Text("Continue recording") }
            },
            dismissButton = {
                // Shortcut to the app's settings while precise location is missing.
                if (locationMissing) {
                    TextButton(onClick = { context.startActivity(appSettingsIntent(context)) }) {
                        Text("Open settings")
                    }
                }
                TextButton(onClick = {
                    scope.launch {
                        try {
                            // The end time is saved before any state is cleared; if saving throws,
                            // the marker, watchdog and dialog stay as they were.
                            saveAndStop(context, repository, interrupted)
                            // Close the dialog and rerun the recovery check.
                            RecordingService.clearStartError()
                            recoveryError = null
                            recoveryActivity = null
                            recheck += 1
                        } catch (e: CancellationException) {
                            // Coroutine cancellation is rethrown so the generic catch below never
                            // turns it into an error message.
                            throw e
                        } catch (e: Exception) {
                            // A storage error leaves the dialog open and the recording intact.
                            recoveryError =
                                "Couldn't save this recording: ${e.message}. It's still kept."
                        }
                    }
                }) { Text("Save & stop") }
            },
        )
    }
}

/**
 * One recovery check, used by the recovery effect in [App]. Storage errors are passed to
 * [onError].
 *
 * @return The interrupted [ActivityRecord] for the recovery dialog to surface, or `null` when no
 *   recovery action is needed (including a successful auto-resume, which starts the service and
 *   doesn't need the dialog).
 */
internal suspend fun checkRecovery(
    context: Context,
    repository: ActivityRepository,
    serviceRunning: Boolean,
    startError: String?,
    onError: (String) -> Unit,
): ActivityRecord? {
    val prefs = RecordingPrefs(context)
    val record =
        try {
            repository.interrupted()
        } catch (e: CancellationException) {
            // Rethrown so a cancelled check, for example from collectLatest or leaving RESUMED,
            // isn't reported as a storage error.
            throw e
        } catch (e: Exception) {
            onError("Couldn't read recordings from storage: ${e.message}")
            // On a read failure no dialog is shown; the error is only passed to onError.
            return null
        }
    // Blocking prefs read off the main thread.
    val activeId = withContext(Dispatchers.IO) { prefs.activeActivityId }
    return when (recoveryDecision(activeId, record, serviceRunning)) {
        Recovery.None -> {
            // Nothing to recover: clear a stale active-recording marker and cancel the watchdog.
            if (!serviceRunning && activeId != null) {
                // Clears only when the service isn't running, so a live recording keeps its
                // marker.
                withContext(Dispatchers.IO) { prefs.clearActive() }
                RestartWatchdog.cancel(context)
            }
            null
        }
        Recovery.Prompt -> record
        // A pending start error means a start already failed; show the dialog instead of
        // auto-resuming.
        Recovery.AutoResume ->
            if (startError == null) {
                // Auto-resume passes true here, while the dialog's "Continue recording" passes
                // false.
                RecordingService.resume(context, record!!.id, true)
                null
            } else {
                record
            }
    }
}

/**
 * Finishes an interrupted recording: its end time becomes the last stored sample's timestamp, or
 * its start time when there are no samples. Then runs the post-finish health save and clears the
 * recording's recovery state.
 */
internal suspend fun saveAndStop(
    context: Context,
    repository: ActivityRepository,
    activity: ActivityRecord,
) {
    val last = repository.samples(activity.id).lastOrNull()

    // With no samples the end equals the start, giving zero duration. Example: startMs 1000 and a
    // last sample at 61000 give endMs 61000, a 60 s activity.
    val endMs = last?.timestampMs ?: activity.startMs

    repository.update(
        activity.copy(endMs = endMs)
    )
    // Runs after the update, so the stored record already has its end time.
    HealthAutoSave.afterFinish(context, activity.id)
    // Only clear the active marker and cancel the watchdog if the marker still belongs to this
    // activity, so a newer recording's state is left alone.
    val prefs = RecordingPrefs(context)
    withContext(Dispatchers.IO) {
        // The ownership check and the clear run in the same IO block.
        if (prefs.activeActivityId == activity.id) {
            prefs.clearActive()
            RestartWatchdog.cancel(context)
        }
    }
    RecordingNotifications.cancelStopped(context)
}
