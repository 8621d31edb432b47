package altetra.andplay.eu.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import altetra.andplay.eu.data.ActivityRepository
import altetra.andplay.eu.export.ExportSelection
import altetra.andplay.eu.export.PhotoItem
import altetra.andplay.eu.export.PhotoMatcher

/** Starts the export of the activity. */
internal class ExportAction(
    private val scope: CoroutineScope,
    private val repository: ActivityRepository,
    private val context: Context,
    private val matcher: PhotoMatcher,
    private val activityId: String,
    private val exporting: MutableState<Boolean>,
    private val photos: MutableState<List<PhotoItem>>,
    private val deselected: MutableState<Set<String>>,
    private val selection: MutableState<ExportSelection>,
    private val geotagMissing: MutableState<Boolean>,
    private val skipped: MutableIntState,
) : () -> Unit {
    /**
     * Every state slot is handed to export, so it can write the progress flag, the photo list and
     * selection, the geotag flag and the skipped count directly into the UI state. Each call
     * starts another export.
     */
    override fun invoke() {
        export(
            scope,
            repository,
            context,
            matcher,
            activityId,
            exporting,
            photos,
            deselected,
            selection,
            geotagMissing,
            skipped,
        )
    }
}
