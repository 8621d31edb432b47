package altetra.andplay.eu.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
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
