/*
 * Wires the Upload button to a coroutine that builds the same bundle as the export path and sends
 * the zip to the configured FTP folder, reporting progress as it goes. UploadAction holds the
 * screen's state holders and passes them to uploadToFtp each time it is called. The launched Job
 * is kept in upload and cleared when the coroutine ends, so a non-null value marks an upload in
 * progress that can be cancelled. The outcome is written to uploadMessage as a title and body
 * pair.
 */
package altetra.andplay.eu.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import altetra.andplay.eu.data.ActivityRepository
import altetra.andplay.eu.export.BundleExporter
import altetra.andplay.eu.export.ExportPaths
import altetra.andplay.eu.export.ExportSelection
import altetra.andplay.eu.export.PhotoItem
import altetra.andplay.eu.export.PhotoMatcher
import altetra.andplay.eu.ftp.FtpClient
import altetra.andplay.eu.ftp.FtpSettings

/** Starts uploading the export to an FTP server. */
internal class UploadAction(
    private val scope: CoroutineScope,
    private val uploadProgress: MutableState<Float>,
    private val repository: ActivityRepository,
    private val context: Context,
    private val matcher: PhotoMatcher,
    private val activityId: String,
    private val ftp: FtpSettings,
    private val photos: MutableState<List<PhotoItem>>,
    private val deselected: MutableState<Set<String>>,
    private val selection: MutableState<ExportSelection>,
    private val geotagMissing: MutableState<Boolean>,
    private val skipped: MutableIntState,
    private val uploadMessage: MutableState<Pair<String, String>?>,
    private val upload: MutableState<Job?>,
) : () -> Unit {
    override fun invoke() = uploadToFtp(
        scope,
        uploadProgress,
        repository,
        context,
        matcher,
        activityId,
        ftp,
        photos,
        deselected,
        selection,
        geotagMissing,
        skipped,
        uploadMessage,
        upload,
    )
}

/** The Upload button of [ExportBundleScreen]: builds the bundle and uploads it to [ftp]. */
private fun uploadToFtp(
    scope: CoroutineScope,
    uploadProgress: MutableState<Float>,
    repository: ActivityRepository,
    context: Context,
    matcher: PhotoMatcher,
    activityId: String,
    ftp: FtpSettings,
    photos: MutableState<List<PhotoItem>>,
    deselected: MutableState<Set<String>>,
    selection: MutableState<ExportSelection>,
    geotagMissing: MutableState<Boolean>,
    skipped: MutableIntState,
    uploadMessage: MutableState<Pair<String, String>?>,
    upload: MutableState<Job?>,
) {
    // Storing the Job lets callers cancel it; a Job already held here is replaced without being
    // cancelled.
    upload.value = scope.launch {
        try {
            val result = BundleExporter(repository, ExportPaths(context.cacheDir), matcher::open).export(
                activityId = activityId,
                photos = photos.value.filterNot { it.uri in deselected.value },
                selection = selection.value,
                geotagMissing = geotagMissing.value,
            )
            // Progress is the fraction sent, e.g. 512 of 2048 bytes gives 0.25; when total is 0
            // the value is left unchanged, so there is no division by zero.
            FtpClient().upload(creds = ftp.credentials(), remoteFolder = ftp.remoteFolder, file = result.zip) { sent, total ->
                if (total > 0) uploadProgress.value = sent.toFloat() / total
            }
            // Deletes the zip's whole parent folder, and only after a successful upload; on
            // failure the bundle stays in the cache.
            result.zip.parentFile?.deleteRecursively()
            skipped.intValue = result.skippedPhotoCount
            // The first string is the title, the second the body.
            uploadMessage.value = "Uploaded to FTP" to "The export was uploaded successfully."
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the Job ends it quietly, with no failure message.
            throw e
        } catch (e: Exception) {
            // Falls back to the exception's class name when it carries no message.
            uploadMessage.value = "FTP upload failed" to (e.message ?: e.javaClass.simpleName)
        } finally {
            // Cleared on every exit path, so upload returns to null whether the upload succeeds,
            // fails or is cancelled.
            upload.value = null
        }
    }
}
