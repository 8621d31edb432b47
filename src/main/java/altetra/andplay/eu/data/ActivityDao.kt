/*
 * Room access to the activities, samples and exclusions tables, where samples and exclusions
 * belong to an activity through activityId. Each suspend method runs one statement, while the Flow
 * methods re-emit whenever the queried table changes. A null endMs marks an unfinished activity.
 */
package altetra.andplay.eu.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ActivityDao {
    @Insert
    suspend fun insert(activity: ActivityEntity)

    @Insert
    suspend fun insertSample(sample: SampleEntity)

    @Update
    suspend fun update(activity: ActivityEntity)

    /**
     * Returns null when no activity has this id.
     */
    @Query("SELECT * FROM activities WHERE id = :id")
    suspend fun get(id: String): ActivityEntity?

    @Query("SELECT * FROM activities WHERE id = :id")
    fun observe(id: String): Flow<ActivityEntity?>

    /**
     * Ascending timestamps give the samples in recorded order, or an empty list when there are
     * none.
     */
    @Query("SELECT * FROM samples WHERE activityId = :id ORDER BY timestampMs")
    suspend fun samples(id: String): List<SampleEntity>

    @Query("SELECT * FROM exclusions WHERE activityId = :id ORDER BY startMs")
    suspend fun exclusions(id: String): List<ExclusionEntity>

    /**
     * Newest finished activity first; rows map onto ActivitySummary columns.
     */
    @Query("SELECT * FROM activities WHERE endMs IS NOT NULL ORDER BY startMs DESC")
    fun observeFinished(): Flow<List<ActivitySummary>>

    @Query("SELECT * FROM activities WHERE endMs IS NULL LIMIT 1")
    suspend fun interrupted(): ActivityEntity?

    @Insert
    suspend fun insertExclusions(exclusions: List<ExclusionEntity>)

    /**
     * Clears the activity's exclusions, so a later insertExclusions replaces the set instead of
     * adding to it.
     */
    @Query("DELETE FROM exclusions WHERE activityId = :id")
    suspend fun deleteExclusions(id: String)

    /**
     * Only the activities table is touched by this statement.
     */
    @Query("DELETE FROM activities WHERE id = :id")
    suspend fun delete(id: String)

    /** Move the samples of [fromId] strictly after [fromMs] onto [toId]. */
    @Query("UPDATE samples SET activityId = :toId " +
           "WHERE activityId = :fromId AND timestampMs > :fromMs")
    /**
     * The comparison is strict, so with fromMs 1000 a sample at 1000 stays on fromId while one at
     * 1001 moves.
     */
    suspend fun moveSamples(fromId: String, toId: String, fromMs: Long)
}
