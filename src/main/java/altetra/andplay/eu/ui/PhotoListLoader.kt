/*
 * Finds the photos taken during an activity by bounding a time span with its edited sample runs
 * and asking the matcher for photos in that span.
 */
package altetra.andplay.eu.ui

import kotlinx.coroutines.flow.first
import altetra.andplay.eu.core.editedRuns
import altetra.andplay.eu.data.ActivityRepository
import altetra.andplay.eu.data.edits
import altetra.andplay.eu.export.PhotoItem
import altetra.andplay.eu.export.PhotoMatcher

/** Gathers the activity's photos: the span from its first to last point. */
internal class PhotoListLoader(
    private val repository: ActivityRepository,
    private val activityId: String,
    private val matcher: PhotoMatcher,
) {
    suspend operator fun invoke(): List<PhotoItem> {
        // Takes only the current value of the flow; a missing activity yields no photos.
        val activity = repository.observeActivity(activityId).first() ?: return emptyList()
        val edits = repository.edits(activity)
        val samples = repository.samples(activityId)
        val runs = editedRuns(samples, edits).flatten()
        // With no samples left after flattening there is no span, so the result is empty.
        if (runs.isEmpty()) return emptyList()
        return matcher.match(runs.first().timestampMs, runs.last().timestampMs)
    }
}
