package altetra.andplay.eu.ui.editor

import kotlinx.coroutines.flow.first

import altetra.andplay.eu.core.Edits
import altetra.andplay.eu.core.Sample
import altetra.andplay.eu.core.SmartCut
import altetra.andplay.eu.data.ActivityRepository
import altetra.andplay.eu.data.edits

/**
 * The suspend body of [TrackEditorScreen]'s loader. Reads the activity, its samples,
 * its stored edits and the smart-cut suggestion, or `null` when the activity is gone.
 */
internal suspend fun loadEditorData(
    repository: ActivityRepository,
    activityId: String,
): Triple<List<Sample>, Edits, SmartCut.Suggestion>? {
    // first() takes one snapshot of the observed activity; if it is missing, the load returns null
    // before samples or edits are read.
    val record = repository.observeActivity(activityId).first() ?: return null
    val samples = repository.samples(activityId)
    val edits = repository.edits(record)
    // The smart-cut suggestion is computed from the same samples list handed to the editor.
    return Triple(samples, edits, SmartCut.detect(samples))
}
