package altetra.andplay.eu.ui.editor

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import altetra.andplay.eu.R
import altetra.andplay.eu.data.ActivityRepository

/**
 * The "save the edits" (done) handler of [TrackEditorScreen]. Persists the edited
 * session, then leaves the editor with the saved toast.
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
    // The edits are read from state.value only when the action runs, not when save is
    // called.
    runSavingEdits(
        busy = busy,
        context = context,
        errorToast = "Couldn't save your edits",
        onSuccess = { saved ->
            if (saved != null) toast(context, R.string.editor_toast_saved)
            onClose()
        },
        action = {
            repository.saveEdits(
                id = activityId,
                edits = state.value.toEdits(),
            )
        },
    )
}

/** Runs [action] with [busy] set, as the editor's Save does; a failure shows [errorToast]. */
private suspend fun <T> runSavingEdits(
    busy: MutableState<Boolean>,
    context: Context,
    errorToast: String,
    onSuccess: (T) -> Unit,
    action: suspend () -> T,
) {
    busy.value = true
    try {
        onSuccess(action())
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        toast(context, "$errorToast: ${e.message}")
    } finally {
        busy.value = false
    }
}

internal fun toast(context: Context, message: String) =
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()

internal fun toast(context: Context, message: Int) = toast(context, context.getString(message))
