package altetra.andplay.eu.ui

import android.content.Context
import android.widget.Toast
import java.util.concurrent.CancellationException
import altetra.andplay.eu.data.ActivityRepository

/**
 * Delete an activity, calling [onBack] on success. Cancellation is rethrown so
 * structured concurrency still works; other failures are shown as a toast.
 */
internal suspend fun deleteActivity(
  repository: ActivityRepository,
  activityId: String,
  onBack: suspend () -> Unit,
  context: Context,
) {
  try {
    repository.delete(activityId)
    // onBack runs only if delete returns without throwing, so a failed delete never navigates
    // back.
    onBack()
  } catch (e: CancellationException) {
    // Keep this clause above the Exception catch: CancellationException is an Exception and would
    // otherwise be shown as a toast.
    throw e
  } catch (e: Exception) {
    Toast.makeText(
      context,
      "Couldn't delete this activity: ${e.message}",
      Toast.LENGTH_LONG,
    ).show()
  }
}
