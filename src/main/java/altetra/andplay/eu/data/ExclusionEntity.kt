/*
 * Stores excluded time ranges as rows linked to an activity, indexed by activityId and deleted
 * along with it through the cascading foreign key.
 */
package altetra.andplay.eu.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import altetra.andplay.eu.core.Exclusion

/** A manually-excluded time range within an activity. */
@Entity(
    tableName = "exclusions",
    foreignKeys = [
        ForeignKey(
            entity = ActivityEntity::class,
            parentColumns = ["id"],
            childColumns = ["activityId"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [Index("activityId")],
)
data class ExclusionEntity(
    @PrimaryKey(autoGenerate = true) val rowId: Long = 0,
    val activityId: String,
    val startMs: Long,
    val endMs: Long,
) {
    /**
     * Keeps only the start and end times; rowId and activityId are dropped.
     */
    fun toExclusion() = Exclusion(startMs, endMs)
}
