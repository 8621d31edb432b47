package altetra.andplay.eu.ui.editor

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import altetra.andplay.eu.R
import altetra.andplay.eu.data.ActivityRepository

/**
 * The "save the edits" (done) handler of [TrackEditorScreen]. Persists the edited
 * session, then leaves the editor; an activity that vanished meanwhile (null from the
 * store) sends the user back without the saved toast.
 */
internal fun save(
    scope: CoroutineScope,
    repository: ActivityRepository,
    activityId: String,
    onClose: () -> Unit,
    state: MutableState<EditorState>,
    busy: MutableState<Boolean>,
    context: Context,
): Job = scope.launch {
    // onClose runs for both a saved result and null, so a vanished activity still closes the
    // editor. The edits are read from state.value only when the action runs, not when save is
    // called.
    runSavingEdits(
        busy = busy,
        context = context,
        errorToast = "Couldn't save your edits",
        onSuccess = { saved ->
            // null = the activity vanished; leave quietly
            if (saved != null) toast(context, R.string.editor_toast_saved)
            onClose()
        },
        action = {
            repository.applyEditsAndRebuild(
                activityId = activityId,
                edits = state.value.edits,
            )
        },
    )
}
