package altetra.andplay.eu.ui.editor

import android.content.Context

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import altetra.andplay.eu.data.ActivityRepository

/**
 * The split effect of [TrackEditorScreen]. Severs the recording at [at] and leaves the
 * editor on success. When the store returns null (one part would be empty) a toast is
 * shown and the user stays in the editor; other failures are reported with a toast too.
 */
internal suspend fun splitActivity(
    repository: ActivityRepository,
    activityId: String,
    at: Long,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    context: Context,
) {
    // Set before the split and cleared in finally, so busy resets on success, null, failure and
    // cancellation alike.
    busy.value = true
    try {
        val secondPart = repository.split(activityId, at)
        if (secondPart != null) {
            onClose()
        } else {
            toast(context, "Couldn't split here: one part would be empty.")
        }
    } catch (cancelled: CancellationException) {
        // Rethrown before the generic catch so that a cancelled coroutine ends without a failure
        // toast.
        throw cancelled
    } catch (failure: Exception) {
        toast(context, "Couldn't split this activity: ${failure.message}")
    } finally {
        busy.value = false
    }
}
