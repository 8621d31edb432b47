/*
 * Shows one activity as a row followed by a divider, and wires up the row's actions. Opening
 * passes the activity's id to onOpen, and sharing launches shareGpx in the given scope. Deleting
 * only stores the activity in toDelete and leaves the actual deletion to whoever observes that
 * state.
 */
package altetra.andplay.eu.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import altetra.andplay.eu.data.ActivityRepository
import altetra.andplay.eu.data.ActivitySummary

/** One activity row in the Activities list. */
@Composable
internal fun LazyItemScope.ActivityListItem(
    index: Int,
    items: List<ActivitySummary>,
    onOpen: (String) -> Unit,
    scope: CoroutineScope,
    context: Context,
    repository: ActivityRepository,
    toDelete: MutableState<ActivitySummary?>,
) {
    // The index must be inside items, or this throws.
    val summary = items[index]
    ActivityRow(
        summary = summary,
        onClick = { onOpen(summary.id) },
        onShare = { scope.launch { shareGpx(context, repository, summary.id) } },
        onDelete = { toDelete.value = summary },
    )
    HorizontalDivider()
}
