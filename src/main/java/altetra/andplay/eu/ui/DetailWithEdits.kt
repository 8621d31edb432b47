package altetra.andplay.eu.ui

import altetra.andplay.eu.data.ActivityRecord
import altetra.andplay.eu.data.ActivityRepository
import altetra.andplay.eu.data.edits

/** Re-apply saved edits for the activity at [record] and recompute. */
internal suspend fun detailWithEdits(repository: ActivityRepository, record: ActivityRecord): Detail {
  val raw = repository.samples(record.id)
  val edits = repository.edits(record)
  // Edits are applied to the stored raw samples, not to an already edited track.
  return detailOf(raw, edits)
}
