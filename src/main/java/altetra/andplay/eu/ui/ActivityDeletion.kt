/*
 * Deletes the activity by its id and shows any ordinary failure as a toast with the exception's
 * message, while still letting cancellation through.
 */
package altetra.andplay.eu.ui

import android.content.Context
import java.util.concurrent.CancellationException
import altetra.andplay.eu.data.ActivityRepository
import altetra.andplay.eu.data.ActivitySummary

/** Deletes one activity, or shows a toast saying why it failed. */
internal suspend fun deleteActivity(
    repository: ActivityRepository,
    activity: ActivitySummary,
    context: Context,
) {
    try {
        repository.delete(activity.id)
    } catch (failure: CancellationException) {
        // Rethrown so a cancelled coroutine stops instead of being reported as a failed delete.
        throw failure
    } catch (failure: Exception) {
        context.showToast("Couldn't delete this activity: ${failure.message}")
    }
}
