package altetra.andplay.eu.export

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import java.io.IOException
import java.io.InputStream

/** Finds the MediaStore photos taken during an activity and opens them for the export. */
class PhotoMatcher(private val context: Context) {

    fun access(): PhotoAccess = when {
        granted(Manifest.permission.READ_MEDIA_IMAGES) -> PhotoAccess.FULL
        granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) -> PhotoAccess.LIMITED
        else -> PhotoAccess.NONE
    }

    /** Images whose date taken lies in [startMs]..[endMs], oldest first; empty without access. */
    fun match(startMs: Long, endMs: Long): List<PhotoItem> {
        if (access() == PhotoAccess.NONE) return emptyList()
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val found = mutableListOf<PhotoItem>()
        context.contentResolver.query(
            images,
            arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN),
            "${MediaStore.Images.Media.DATE_TAKEN} BETWEEN ? AND ?",
            arrayOf(startMs.toString(), endMs.toString()),
            "${MediaStore.Images.Media.DATE_TAKEN} ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                val uri = ContentUris.withAppendedId(images, c.getLong(0)).toString()
                found += PhotoItem(uri, c.getString(1) ?: "IMG.jpg", c.getLong(2), hasGps(uri))
            }
        }
        return found
    }

    /** The original photo, so a copy keeps its own GPS when ACCESS_MEDIA_LOCATION is granted. */
    fun open(item: PhotoItem): InputStream? = openUri(item.uri)

    private fun openUri(uri: String): InputStream? {
        val parsed = Uri.parse(uri)
        val original =
            if (granted(Manifest.permission.ACCESS_MEDIA_LOCATION)) MediaStore.setRequireOriginal(parsed) else parsed
        return context.contentResolver.openInputStream(original)
    }

    private fun hasGps(uri: String): Boolean = try {
        openUri(uri)?.use { ExifInterface(it).getLatLong(FloatArray(2)) } ?: false
    } catch (_: IOException) {
        false
    } catch (_: SecurityException) {
        false
    }

    private fun granted(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
