/*
 * Wraps shareGpx in a suspend function that passes the context, repository and activity id through
 * unchanged.
 */
package altetra.andplay.eu.ui

import android.content.Context
import altetra.andplay.eu.data.ActivityRepository

/** Share this activity as GPX. */
internal suspend fun shareActivityGpx(
  context: Context,
  repository: ActivityRepository,
  activityId: String,
) {
  shareGpx(context, repository, activityId)
}
