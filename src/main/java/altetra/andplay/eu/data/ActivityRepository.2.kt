package altetra.andplay.eu.data

import altetra.andplay.eu.core.Edits

/**
 * The saved edit window of a recording: its trim bounds together with
 * the exclusion spans stored for it.
 */
suspend fun ActivityRepository.edits(record: ActivityRecord): Edits =
    Edits(record.trimStartMs, record.trimEndMs, exclusions(record.id))
