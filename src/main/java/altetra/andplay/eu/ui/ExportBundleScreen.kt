/*
 * Builds the screen where one activity's export bundle is put together, and then shared as a zip
 * or uploaded over FTP. Photo access is read from PhotoMatcher and re-checked after permission
 * requests and on every resume. Each change of access restarts a background search that fills
 * `photos`. The user toggles which formats to include and taps thumbnails to drop individual
 * photos. Both the Export and Upload actions run BundleExporter over the photos not in
 * `deselected`. Shared state flags (`exporting`, `uploadJob`, `skippedCount`, `uploadMessage`)
 * switch the progress rows, buttons and result dialogs on and off.
 */
package altetra.andplay.eu.ui

import android.Manifest
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import altetra.andplay.eu.data.ActivityRepository
import altetra.andplay.eu.export.BundleExporter
import altetra.andplay.eu.export.ExportPaths
import altetra.andplay.eu.export.ExportSelection
import altetra.andplay.eu.export.PhotoAccess
import altetra.andplay.eu.export.PhotoItem
import altetra.andplay.eu.export.PhotoMatcher
import altetra.andplay.eu.export.shareFile
import altetra.andplay.eu.ftp.FtpClient
import altetra.andplay.eu.ftp.FtpSettings
import altetra.andplay.eu.permissions.appSettingsIntent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Everything lives in local remembered state, so selections and deselections reset whenever this
 * screen leaves composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExportBundleScreen(
    repository: ActivityRepository,
    activityId: String,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the access checks, the photo search, export and upload all use one matcher
    // instance across recompositions.
    val photoMatcher = remember { PhotoMatcher(context) }

    // Read synchronously on first composition. It is later refreshed by the permission callback
    // and by every resume, and each distinct new value restarts the photo search.
    var photoAccess by remember { mutableStateOf(photoMatcher.access()) }
    // null while the media store is still being searched.
    var photos by remember { mutableStateOf<List<PhotoItem>?>(null) }
    // Photos deselected; the rest form the export selection.
    var deselected by remember { mutableStateOf(setOf<String>()) }
    // `selection.isEmpty` gates both the Export and the Upload to FTP buttons.
    var selection by remember { mutableStateOf(ExportSelection()) }
    // Defaults to on and is passed to every export. Its switch is only shown once at least one
    // photo was found.
    var geotagMissing by remember { mutableStateOf(true) }

    // Only the Export action sets this. While it is true, Export and Upload to FTP are disabled
    // and the "Building bundle…" row is shown.
    var exporting by remember { mutableStateOf(false) }
    // Any value above zero opens the skipped-photos dialog, and dismissing that dialog sets it
    // back to 0.
    var skippedCount by remember { mutableIntStateOf(0) }
    // Bumped after each permission result so the search reruns even when the access value itself
    // did not change, for example LIMITED staying LIMITED after the user picks more photos.
    var reloadKey by remember { mutableIntStateOf(0) }
    // Loaded once per composition of the screen, so settings changed elsewhere while the screen
    // stays open are not seen.
    val ftpSettings = remember { FtpSettings.load(context) }
    // A null value shows an indeterminate bar, used before the first progress callback and
    // whenever the total size is unknown.
    var uploadProgress by remember { mutableStateOf<Float?>(null) }
    // Kept as a MutableState object rather than a delegate so the coroutine's finally block can
    // clear it. A non-null job swaps the upload button for a progress bar and a Cancel button.
    val uploadJob = remember { mutableStateOf<Job?>(null) }
    // Title and body text for the upload result dialog. Null means no dialog is shown.
    var uploadMessage by remember { mutableStateOf<Pair<String, String>?>(null) }

    // If closing removes this screen from composition, the rememberCoroutineScope scope is
    // cancelled, and with it any export or upload still running.
    BackHandler(onBack = onClose)

    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Access is re-read whatever the user answered, because the grant may be full, limited
            // or denied.
            photoAccess = photoMatcher.access()
            reloadKey++
        }

    // Ask for photo access as soon as the user reaches the export screen.
    LaunchedEffect(Unit) {
        // Only prompts with no access at all. Users with LIMITED access get the "Select more
        // photos" button instead.
        if (photoAccess == PhotoAccess.NONE) {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                    Manifest.permission.ACCESS_MEDIA_LOCATION,
                ),
            )
        }
    }

    // Re-check access when returning from system Settings.
    val lifecycleOwner = LocalLifecycleOwner.current
    // repeatOnLifecycle runs the block each time the lifecycle reaches RESUMED, which covers
    // coming back from the system Settings screen.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) { photoAccess = photoMatcher.access() }
    }

    // Look for photos whenever access (or the reload counter) changes.
    LaunchedEffect(reloadKey, photoAccess) {
        // A change of either key cancels the running search and starts a new one. `photos` is not
        // reset to null here, so the previous list stays visible until the new result arrives.
        try {
            photos = withContext(Dispatchers.IO) {
                PhotoListLoader(repository, activityId, photoMatcher)()
            }
        } catch (e: CancellationException) {
            // Rethrown so a search cancelled by a key change or by leaving the screen is not
            // reported as a failure.
            throw e
        } catch (e: Exception) {
            Toast.makeText(context, "Couldn't look for photos: ${e.message}", Toast.LENGTH_LONG).show()
            // An empty list stops the spinner and shows the "No photos found" notice, unless
            // access is NONE.
            photos = emptyList()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Export bundle") },
                navigationIcon = { TextButton(onClick = onClose) { Text("Back") } },
                actions = {
                    TextButton(
                        enabled = !exporting && !selection.isEmpty,
                        onClick = {
                            scope.launch {
                                // Set before the work starts so a second tap cannot start a
                                // parallel export.
                                exporting = true
                                try {
                                    val result = BundleExporter(
                                        repository = repository,
                                        paths = ExportPaths(context.cacheDir),
                                        openPhoto = photoMatcher::open,
                                    ).export(
                                        activityId = activityId,
                                        photos = photos.orEmpty().filterNot { it.uri in deselected },
                                        selection = selection,
                                        geotagMissing = geotagMissing,
                                    )
                                    // A positive count triggers the skipped-photos dialog, which
                                    // the share sheet from the next line can cover.
                                    skippedCount = result.skippedPhotoCount
                                    shareFile(context, result.zip)
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    Toast.makeText(context, "Export failed: ${e.message}", Toast.LENGTH_LONG).show()
                                } finally {
                                    // In finally so the flag also clears on failure or
                                    // cancellation, re-enabling the buttons.
                                    exporting = false
                                }
                            }
                        },
                    ) { Text("Export") }
                },
            )
        },
    ) { inner ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(96.dp),
            modifier = Modifier.padding(inner).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The settings header spans every column of the adaptive grid, so the thumbnails start
            // on the row below it.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // `copy` changes one flag and keeps the others, so the three switches are
                    // independent.
                    ToggleRow("GPX track", selection.includeGpx) { selection = selection.copy(includeGpx = it) }
                    ToggleRow("TCX track", selection.includeTcx) { selection = selection.copy(includeTcx = it) }
                    ToggleRow("Photos", selection.includePhotos) { selection = selection.copy(includePhotos = it) }
                    if (!photos.isNullOrEmpty()) {
                        ToggleRow("Geotag photos missing GPS from track", geotagMissing) { geotagMissing = it }
                    }
                    when {
                        // The first matching branch wins, so denied access hides both the spinner
                        // and the empty notice. With found photos, no branch matches and nothing
                        // is shown here.
                        photoAccess == PhotoAccess.NONE -> Column {
                            Notice("Photo access denied. Allow photo access in Settings to include photos in the export.")
                            OutlinedButton(onClick = { context.startActivity(appSettingsIntent(context)) }) {
                                Text("Open settings")
                            }
                        }
                        photos == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.padding(8.dp))
                            Text("Finding photos…")
                        }
                        // `photos` is non-null here because the previous branch took the null
                        // case.
                        photos!!.isEmpty() -> Notice(
                            "No photos found. No photos were taken during this activity's time window.",
                        )
                    }
                    // This is a separate `if`, so the limited-access notice appears alongside
                    // whatever the `when` above displayed.
                    if (photoAccess == PhotoAccess.LIMITED) {
                        Notice("Limited access: only the photos you chose are shown.")
                        // The result goes through the same callback as the first request, which
                        // refreshes access and bumps `reloadKey`.
                        OutlinedButton(onClick = {
                            @Suppress("InlinedApi")
                            permissionLauncher.launch(
                                arrayOf(
                                    Manifest.permission.READ_MEDIA_IMAGES,
                                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                                ),
                            )
                        }) { Text("Select more photos") }
                    }

                    if (ftpSettings.isConfigured()) {
                        // Read once so the Cancel button closes over the job that is running now.
                        val job = uploadJob.value
                        if (job != null) {
                            Column(
                                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // Shows a determinate bar once the fraction is known, and an
                                // indeterminate one otherwise.
                                uploadProgress?.let { fraction ->
                                    LinearProgressIndicator(progress = { fraction }, Modifier.fillMaxWidth())
                                } ?: LinearProgressIndicator(Modifier.fillMaxWidth())
                                // Cancelling makes the coroutine rethrow CancellationException, so
                                // no result dialog appears. Its finally block still clears the job
                                // and brings the upload button back.
                                TextButton(onClick = { job.cancel() }) { Text("Cancel") }
                            }
                        } else {
                            Button(
                                enabled = !selection.isEmpty && !exporting,
                                onClick = {
                                    uploadProgress = null
                                    uploadJob.value = scope.launch {
                                        try {
                                            val result = BundleExporter(
                                                repository = repository,
                                                paths = ExportPaths(context.cacheDir),
                                                openPhoto = photoMatcher::open,
                                            ).export(
                                                activityId = activityId,
                                                photos = photos.orEmpty().filterNot { it.uri in deselected },
                                                selection = selection,
                                                geotagMissing = geotagMissing,
                                            )
                                            // The callback maps bytes to a fraction, for example
                                            // 512 of 2048 gives 0.25. A total of 0 gives null,
                                            // which keeps the bar indeterminate.
                                            FtpClient().upload(
                                                creds = ftpSettings.credentials(),
                                                remoteFolder = ftpSettings.remoteFolder,
                                                file = result.zip,
                                            ) { sent, total ->
                                                uploadProgress = if (total > 0) sent.toFloat() / total else null
                                            }
                                            // Runs only after a successful upload. It removes the
                                            // zip's whole parent directory; after a failure or
                                            // cancellation, this line is never reached.
                                            result.zip.parentFile?.deleteRecursively()
                                            // Set only on success, so the skipped-photos dialog
                                            // can open together with the success dialog.
                                            skippedCount = result.skippedPhotoCount
                                            uploadMessage = "Uploaded to FTP" to "The export was uploaded successfully."
                                        } catch (e: CancellationException) {
                                            throw e
                                        } catch (e: Exception) {
                                            // Falls back to the exception's class name when it
                                            // carries no message.
                                            uploadMessage = "FTP upload failed" to (e.message ?: e.javaClass.simpleName)
                                        } finally {
                                            // Clears the job on success, failure and cancellation
                                            // alike, which swaps the progress bar back to the
                                            // button.
                                            uploadJob.value = null
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                            ) { Text("Upload to FTP") }
                        }
                    }

                    if (exporting) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.padding(8.dp))
                            Text("Building bundle…")
                        }
                    }
                }
            }

            // Keying on the uri keeps each thumbnail's loaded bitmap attached to the right photo
            // when the list is replaced.
            items(photos.orEmpty(), key = { it.uri }) { photo ->
                Thumbnail(
                    item = photo,
                    selected = photo.uri !in deselected,
                    onClick = {
                        deselected = if (photo.uri in deselected) deselected - photo.uri else deselected + photo.uri
                    },
                )
            }
        }
    }

    uploadMessage?.let { (title, message) ->
        AlertDialog(
            onDismissRequest = { uploadMessage = null },
            confirmButton = { TextButton(onClick = { uploadMessage = null }) { Text("OK") } },
            title = { Text(title) },
            text = { Text(message) },
        )
    }

    // A dialog is raised for both the Export and the FTP paths, since both set `skippedCount` from
    // the export result.
    if (skippedCount > 0) {
        AlertDialog(
            onDismissRequest = { skippedCount = 0 },
            confirmButton = { TextButton(onClick = { skippedCount = 0 }) { Text("OK") } },
            title = { Text("Some photos were skipped") },
            text = { Text("$skippedCount photo(s) couldn't be read and were left out of the export.") },
        )
    }
}

@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the label all the leftover width, which pushes the switch to the end of
        // the row.
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun Notice(text: String) {
    // Uses the muted onSurfaceVariant color so these informational lines stand apart from the
    // labels of the switches.
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 8.dp))
}

@Composable
internal fun Thumbnail(item: PhotoItem, selected: Boolean, onClick: () -> Unit) {
    val context = LocalContext.current
    @Suppress("ProduceStateDoesNotAssignValue")
    val bitmap by produceState<Bitmap?>(null, item.uri) {
        value = withContext(Dispatchers.IO) { loadThumbnail(context, item) }
    }
    // A square tile: a primary-colored border marks a selected photo, and a deselected one is
    // drawn at 0.35 alpha.
    Box(
        Modifier
            .aspectRatio(1f)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .then(
                if (selected) Modifier.border(3.dp, MaterialTheme.colorScheme.primary)
                else Modifier,
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // Until the bitmap is loaded, only the surfaceVariant background shows, though the tile
        // can already be tapped.
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = item.displayName,
                modifier = Modifier.fillMaxSize().alpha(if (selected) 1f else 0.35f),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
