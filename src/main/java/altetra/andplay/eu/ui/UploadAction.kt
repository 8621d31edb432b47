package altetra.andplay.eu.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import altetra.andplay.eu.data.ActivityRepository
import altetra.andplay.eu.export.ExportSelection
import altetra.andplay.eu.export.PhotoItem
import altetra.andplay.eu.export.PhotoMatcher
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
    /**
     * This takes the same state slots as export, plus the progress value, the FTP settings, a
     * nullable message pair and the upload slot, which has the type of a Job. uploadToFtp can
     * write any of these back for the UI to observe.
     */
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
