package altetra.andplay.eu.ui

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import altetra.andplay.eu.data.ActivityRecord
import altetra.andplay.eu.health.HealthService

/**
 * Save this activity through [HealthService] if permissions are granted;
 * otherwise launch the permission request.
 */
internal suspend fun requestHealthSync(
  health: HealthService,
  healthPermissions: ManagedActivityResultLauncher<Set<String>, Set<String>>,
  scope: CoroutineScope,
  context: Context,
  recordState: State<ActivityRecord>,
  detailState: State<Detail>,
) {
  // Checked on every call, so a permission missing at this moment leads to a request instead of a
  // save.
  if (health.hasPermissions()) {
    saveToHealth(
      scope,
      health,
      context,
      recordState,
      detailState,
    )
  } else {
    // This path saves nothing; it only starts the permission request.
    healthPermissions.launch(HealthService.PERMISSIONS)
  }
}

/** Saves the activity's kept runs to Health Connect on [scope] and reports the outcome in a toast. */
internal fun saveToHealth(
  scope: CoroutineScope,
  health: HealthService,
  context: Context,
  recordState: State<ActivityRecord>,
  detailState: State<Detail>,
): Job = scope.launch {
  val a = recordState.value
  val r = health.save(a.id, a.name, a.type, detailState.value.runs)
  Toast.makeText(
    context,
    r.fold({ "Saved to Health Connect." }, { "Couldn't save to Health Connect: ${it.message}" }),
    Toast.LENGTH_LONG,
  ).show()
}
