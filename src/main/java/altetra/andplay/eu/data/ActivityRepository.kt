package altetra.andplay.eu.data

import kotlinx.coroutines.flow.Flow
import altetra.andplay.eu.core.Edits
import altetra.andplay.eu.core.Exclusion
import altetra.andplay.eu.core.Sample

/**
 * Access to activities, their samples and exclusions.
 */
interface ActivityRepository {
    /**
     * The record has no cached distance or elapsed time fields, so these cannot be set through it.
     */
    suspend fun create(record: ActivityRecord)
    suspend fun update(record: ActivityRecord)
    suspend fun appendSample(id: String, sample: Sample)
    suspend fun exclusions(id: String): List<Exclusion>
    suspend fun delete(id: String)

    suspend fun samples(id: String): List<Sample>
    suspend fun saveEdits(id: String, edits: Edits)
    fun observeFinished(): Flow<List<ActivitySummary>>
    fun observeActivity(id: String): Flow<ActivityRecord?>
    suspend fun interrupted(): ActivityRecord?
    /** Splits the activity at [atMs]. */
    suspend fun split(id: String, atMs: Long): String?
}

/**
 * The saved edit window of a recording: its trim bounds together with
 * the exclusion spans stored for it.
 */
suspend fun ActivityRepository.edits(record: ActivityRecord): Edits =
    Edits(record.trimStartMs, record.trimEndMs, exclusions(record.id))
