/*
 * Saves a finished activity to Health Connect in the background when that option is enabled.
 * afterFinish returns at once. The launched coroutine loads the activity, its samples and its
 * edits, applies the edits to get the runs, and hands them to HealthService.
 */
package altetra.andplay.eu.health

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import altetra.andplay.eu.AlteTraApp
import altetra.andplay.eu.core.editedRuns
import altetra.andplay.eu.data.edits

/**
 * Saves a finished activity to Health Connect on the app scope. Best-effort: failures are logged.
 * No-op unless Health Connect saving is enabled.
 */
internal object HealthAutoSave {
    private const val TAG = "HealthAutoSave"

    fun afterFinish(context: Context, activityId: String) {
        if (!HealthService.isEnabled(context)) return
        val app = context.applicationContext as AlteTraApp
        app.appScope.launch {
            try {
                val repo = app.repository
                // If the activity no longer exists, nothing is saved.
                val activity = repo.observeActivity(activityId).first() ?: return@launch
                val samples = repo.samples(activityId)
                val runs = editedRuns(samples, repo.edits(activity))
                HealthService(app).save(activityId, activity.name, activity.type, runs).onFailure {
                    Log.w(TAG, "Health Connect save failed", it)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Health Connect save failed", e)
            }
        }
    }
}
