/*
 * Wires the Export button to a coroutine that builds a zip bundle from the activity and its
 * still-selected photos, then hands the zip to the share sheet. ExportAction only holds the
 * screen's scope, repository, photo matcher and state holders, and passes them to the private
 * export function each time it is called. That function reads the photo list, deselected set,
 * selection and geotag flag when the coroutine starts. It keeps the exporting flag true while the
 * work runs and writes back the skipped photo count.
 */
package altetra.andplay.eu.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import altetra.andplay.eu.data.ActivityRepository
import altetra.andplay.eu.export.BundleExporter
import altetra.andplay.eu.export.ExportPaths
import altetra.andplay.eu.export.ExportSelection
import altetra.andplay.eu.export.PhotoItem
import altetra.andplay.eu.export.PhotoMatcher
import altetra.andplay.eu.export.shareFile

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

/** The Export button of [ExportBundleScreen]: builds the bundle, then shares it. */
private fun export(
    scope: CoroutineScope,
    repository: ActivityRepository,
    context: Context,
    matcher: PhotoMatcher,
    activityId: String,
    exporting: MutableState<Boolean>,
    photos: MutableState<List<PhotoItem>>,
    deselected: MutableState<Set<String>>,
    selection: MutableState<ExportSelection>,
    geotagMissing: MutableState<Boolean>,
    skipped: MutableIntState,
) {
    // Returns at once while the work runs in scope; nothing here checks exporting first, so each
    // call starts its own coroutine.
    scope.launch {
        exporting.value = true
        try {
            // Photos whose uri is in deselected are left out, e.g. three photos with one uri
            // deselected export two; each export builds a new BundleExporter that writes under the
            // app cache dir and opens photos through matcher::open.
            val result = BundleExporter(repository, ExportPaths(context.cacheDir), matcher::open).export(
                activityId = activityId,
                photos = photos.value.filterNot { it.uri in deselected.value },
                selection = selection.value,
                geotagMissing = geotagMissing.value,
            )
            // Set only when the export succeeds; a failed export leaves the previous count in
            // place.
            skipped.intValue = result.skippedPhotoCount
            shareFile(context, result.zip)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling scope stops the coroutine instead of showing a failure
            // toast.
            throw e
        } catch (e: Exception) {
            context.showToast("Export failed: ${e.message}")
        } finally {
            // Runs on success, failure and cancellation, so the flag never stays true after the
            // coroutine ends.
            exporting.value = false
        }
    }
}
