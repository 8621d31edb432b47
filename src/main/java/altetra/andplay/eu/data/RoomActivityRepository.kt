/*
 * Stores activities, their samples and their exclusions through a Room DAO, converting between
 * entities and core types. Each stored activity carries a cached distance and elapsed time
 * computed from its edited sample runs. The update, saveEdits and split methods rebuild that cache
 * inside a database transaction after trims, exclusions or samples change. The create method
 * stores zeros, and appendSample leaves the cache as it is.
 */
package altetra.andplay.eu.data

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import java.util.UUID
import altetra.andplay.eu.core.Edits
import altetra.andplay.eu.core.Exclusion
import altetra.andplay.eu.core.Sample
import altetra.andplay.eu.core.distanceMeters
import altetra.andplay.eu.core.editedRuns
import altetra.andplay.eu.core.elapsedMs

class RoomActivityRepository(private val db: AppDatabase) : ActivityRepository {
    private val dao = db.activityDao()

    override fun observeFinished(): Flow<List<ActivitySummary>> = dao.observeFinished()

    /**
     * Drops repeated emissions whose mapped record equals the one before.
     */
    override fun observeActivity(id: String): Flow<ActivityRecord?> =
        dao.observe(id).map { it?.toRecord() }.distinctUntilChanged()

    override suspend fun samples(id: String): List<Sample> = dao.samples(id).map { it.toSample() }
    override suspend fun exclusions(id: String): List<Exclusion> = dao.exclusions(id).map { it.toExclusion() }

    override suspend fun create(record: ActivityRecord) = dao.insert(record.toEntity(0.0, 0L))

    override suspend fun appendSample(id: String, sample: Sample) =
        dao.insertSample(sample.toEntity(id))

    override suspend fun update(record: ActivityRecord) = db.withTransaction {
        // An unknown id is a silent no-op.
        val entity = dao.get(record.id) ?: return@withTransaction
        if (entity.endMs == record.endMs && entity.trimStartMs == record.trimStartMs && entity.trimEndMs == record.trimEndMs) {
            // Metadata-only change: the stored summary is still valid, don't rescan the track.
            dao.update(record.toEntity(entity.cachedDistanceMeters, entity.cachedElapsedMs))
        } else {
            // Trims come from the incoming record, but exclusions come from the stored rows.
            val edits = Edits(record.trimStartMs, record.trimEndMs, exclusions(record.id))
            dao.update(record.withSummaryOf(samples(record.id), edits))
        }
    }

    override suspend fun saveEdits(id: String, edits: Edits) = db.withTransaction {
        val entity = dao.get(id) ?: return@withTransaction
        // Exclusions are replaced wholesale, so an empty list clears them all.
        dao.deleteExclusions(id)
        dao.insertExclusions(edits.exclusions.map {
            ExclusionEntity(activityId = id, startMs = it.startMs, endMs = it.endMs)
        })
        // Every field except the trims comes from the stored entity, not from the caller.
        val updated = entity.toRecord().copy(trimStartMs = edits.trimStartMs, trimEndMs = edits.trimEndMs)
        dao.update(updated.withSummaryOf(samples(id), edits))
    }

    override suspend fun split(id: String, atMs: Long): String? = db.withTransaction {
        val record = dao.get(id)?.toRecord() ?: return@withTransaction null
        record.endMs ?: return@withTransaction null // only finished activities split
        val all = samples(id)
        // For samples at 0, 1000 and 2000 with atMs 1500, the first half holds 0 and 1000 and the
        // second holds 2000.
        val first = all.takeWhile { it.timestampMs < atMs }
        val second = all.subList(first.size, all.size)
        // A split point at or before the first sample, or after the last one, returns null and
        // changes nothing.
        if (first.isEmpty() || second.isEmpty()) return@withTransaction null

        val newId = UUID.randomUUID().toString()
        val newRecord = record.copy(
            id = newId,
            name = "${record.name} (2)",
            startMs = second.first().timestampMs,
            trimStartMs = null, trimEndMs = null,
        )
        // The summary is computed from the in-memory second half before its rows are moved.
        dao.insert(newRecord.withSummaryOf(second, Edits()))
        dao.moveSamples(id, newId, atMs)
        // Exclusions and trims are dropped, so both halves are summarised and stored with no edits.
        dao.deleteExclusions(id)

        // The original keeps its other fields, loses its trims and now ends at the split point.
        dao.update(record.copy(endMs = atMs, trimStartMs = null, trimEndMs = null).withSummaryOf(first, Edits()))
        newId
    }

    override suspend fun delete(id: String) = dao.delete(id)

    override suspend fun interrupted(): ActivityRecord? = dao.interrupted()?.toRecord()

    private fun ActivityRecord.withSummaryOf(
        samples: List<Sample>,
        edits: Edits,
    ): ActivityEntity {
        // The cached totals come from the runs left after the trims and exclusions are applied.
        val runs = editedRuns(samples, edits)
        return toEntity(cachedDistanceMeters = distanceMeters(runs), cachedElapsedMs = elapsedMs(runs))
    }
}
