package altetra.andplay.eu.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Size

import java.io.IOException

import altetra.andplay.eu.export.PhotoItem

/**
 * Loads a 256x256 thumbnail for [photo], or null if it cannot be read.
 */
fun loadThumbnail(context: Context, photo: PhotoItem): Bitmap? {
    return try {
        val uri = Uri.parse(photo.uri)
        // ContentResolver.loadThumbnail requires API 29.
        context.contentResolver.loadThumbnail(uri, Size(256, 256), null)
    } catch (_: IOException) {
        null
    } catch (_: SecurityException) {
        null
    }
}
