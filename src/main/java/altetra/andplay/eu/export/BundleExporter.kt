/*
 * Builds a ZIP for one activity. export loads the record and samples, applies saved edits to get
 * runs, and writes the selected GPX, TCX and photo copies into a folder inside a scratch
 * directory. Copies of photos without GPS can be geotagged from the kept samples by capture time.
 * zipFolder packs that folder into a separate slot under the export directory, and the scratch
 * directory is removed whether or not this succeeds.
 */
package altetra.andplay.eu.export

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import altetra.andplay.eu.core.GpxExporter
import altetra.andplay.eu.core.TcxExporter
import altetra.andplay.eu.core.altitudeAt
import altetra.andplay.eu.core.coordinateAt
import altetra.andplay.eu.core.distanceMeters
import altetra.andplay.eu.core.editedRuns
import altetra.andplay.eu.core.elapsedMs
import altetra.andplay.eu.core.sanitize
import altetra.andplay.eu.data.ActivityRepository
import altetra.andplay.eu.data.edits

/** Assembles the bundle for one activity into a ZIP, as chosen by an [ExportSelection]. */
class BundleExporter(
    private val repository: ActivityRepository,
    private val paths: ExportPaths,
    /** Opens a gallery [PhotoItem] for streaming copy; null when it cannot be opened. */
    private val openPhoto: (PhotoItem) -> InputStream?,
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    /**
     * Runs on the IO dispatcher. Failures while writing the tracks or the ZIP propagate to the
     * caller, while photo failures only raise skippedPhotoCount.
     */
    suspend fun export(
        activityId: String,
        photos: List<PhotoItem>,
        selection: ExportSelection,
        geotagMissing: Boolean,
    ): ExportResult = withContext(Dispatchers.IO) {
        // first() takes the activity's current value from the flow; a null record ends the export
        // with an IllegalStateException before anything is written.
        val record = repository.observeActivity(activityId).first()
            ?: error("it no longer exists")
        val edits = repository.edits(record)
        val runs = editedRuns(repository.samples(activityId), edits)
        // kept is the flattened sample list across all runs, used for the TCX start time and for
        // locating photos by time.
        val kept = runs.flatten()

        val datePrefix = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT)
            .withZone(zone).format(Instant.ofEpochMilli(record.startMs))
        val bundleName = "${sanitize(record.name)}_$datePrefix"

        // A private scratch area for the folder about to be zipped, destroyed in all cases.
        val scratch = File(paths.dir, "bundle-${System.nanoTime()}")
        val folder = File(scratch, bundleName)
        folder.mkdirs()
        try {
            if (selection.includeGpx) {
                File(folder, "track.gpx")
                    .writeText(GpxExporter.export(record.name, record.type, runs))
            }
            if (selection.includeTcx) {
                File(folder, "track.tcx").writeText(
                    TcxExporter.export(
                        type = record.type,
                        startMs = kept.firstOrNull()?.timestampMs ?: record.startMs,
                        elapsedMs = elapsedMs(runs),
                        distanceMeters = distanceMeters(runs),
                        runs = runs,
                    ),
                )
            }

            var skipped = 0
            if (selection.includePhotos && photos.isNotEmpty()) {
                val photoDir = File(folder, "photos")
                photoDir.mkdirs()
                val usedNames = HashSet<String>()
                for (photo in photos) {
                    // Destination names pass through usedNames, so two photos both shown as
                    // IMG_1.jpg become IMG_1.jpg and IMG_1 (2).jpg instead of overwriting each
                    // other.
                    val dest = File(
                        photoDir,
                        uniqueName(sanitize(photo.displayName, "IMG.jpg"), usedNames),
                    )
                    // copied is null when openPhoto returns null or the copy throws an IOException
                    // or SecurityException; otherwise it holds the byte count from copyTo.
                    val copied = try {
                        openPhoto(photo)?.use { input ->
                            FileOutputStream(dest).use { input.copyTo(it) }
                        }
                    } catch (_: IOException) {
                        null                      // count as skipped
                    } catch (_: SecurityException) {
                        null
                    }
                    if (copied == null) {
                        // Removes any partly written file so it is not zipped, and frees its name
                        // for a later photo.
                        dest.delete()
                        usedNames.remove(dest.name)
                        skipped++
                    } else if (geotagMissing && !photo.hasGps) {
                        val coordinate = coordinateAt(kept, photo.takenMs)
                        if (coordinate != null) {
                            Geotagger.tagCopy(
                                dest,
                                coordinate.first,
                                coordinate.second,
                                altitudeAt(kept, photo.takenMs),
                                photo.takenMs,
                            )
                        }
                    }
                }
            }

            // The ZIP goes into its own nanoTime slot outside scratch, so the finally block does
            // not delete it.
            val zip = File(paths.dir, "${System.nanoTime()}/$bundleName.zip")
            zip.parentFile!!.mkdirs()
            zipFolder(folder, zip)
            ExportResult(zip = zip, skippedPhotoCount = skipped)
        } finally {
            scratch.deleteRecursively()            // the scratch copies are temporary input
        }
    }

    /** `IMG_1.jpg`, then `IMG_1 (2).jpg`, ... */
    private fun uniqueName(name: String, used: MutableSet<String>): String {
        if (used.add(name)) return name
        // With a leading dot or no dot at all, the counter goes at the end, so .nomedia becomes
        // .nomedia (2).
        val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
        var i = 2
        while (true) {
            val candidate = "${name.substring(0, dot)} ($i)${name.substring(dot)}"
            if (used.add(candidate)) return candidate
            i++
        }
    }

    /** Zips [folder] with entries rooted at its own name, streaming photos rather than loading them. */
    private fun zipFolder(folder: File, zip: File) {
        ZipOutputStream(BufferedOutputStream(zip.outputStream())).use { out ->
            folder.walkTopDown().forEach { file ->
                val entryName = buildString {
                    append(folder.name)
                    append('/')
                    append(file.relativeTo(folder).invariantSeparatorsPath)
                }
                if (file.isDirectory) {
                    // walkTopDown visits folder itself first; its relative path is empty, giving
                    // the entry bundleName/, and every directory entry ends in exactly one slash.
                    out.putNextEntry(ZipEntry("${entryName.trimEnd('/')}/"))
                } else {
                    out.putNextEntry(ZipEntry(entryName))
                    file.inputStream().use { it.copyTo(out) }
                }
                out.closeEntry()
            }
        }
    }
}
