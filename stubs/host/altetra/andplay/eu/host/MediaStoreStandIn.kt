// Stands in for the photo library (the MediaStore `media` content provider), which Robolectric
// lacks: serves the images of one folder, date taken = the file's last-modified time.
package altetra.andplay.eu.host

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.shadows.ShadowContentResolver

/** Registers a `media` provider serving the images in [folder]. */
fun installMediaStore(context: Context, folder: File) {
    val provider = MediaStoreStandIn(folder)
    provider.attachInfo(context, ProviderInfo().apply { authority = MediaStore.AUTHORITY })
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider)
}

class MediaStoreStandIn(private val folder: File) : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, datetaken INTEGER, _size INTEGER, mime_type TEXT)")
        return true
    }

    /** Image files of the folder, by name; the id is the position plus one. */
    private fun images(): List<File> =
        folder.listFiles { f -> f.extension.lowercase() in setOf("jpg", "jpeg", "png") }.orEmpty().sortedBy { it.name }

    /**
     * The uri is ignored here, so any media uri gets this one images table, unlike the platform
     * provider, which picks its table by uri; ids follow file-name order and shift when files are
     * added.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        db.delete("images", null, null)
        images().forEachIndexed { i, f ->
            db.insert("images", null, ContentValues().apply {
                put("_id", i + 1L)
                put("_display_name", f.name)
                put("datetaken", f.lastModified())
                put("_size", f.length())
                put("mime_type", mimeType(f))
            })
        }
        return db.query("images", projection, selection, selectionArgs, null, null, sortOrder)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = image(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = image(uri)?.let(::mimeType)

    /** The image a `…/images/media/<id>` uri names. */
    private fun image(uri: Uri): File? = uri.lastPathSegment?.toIntOrNull()?.let { images().getOrNull(it - 1) }

    private fun mimeType(f: File) = if (f.extension.lowercase() == "png") "image/png" else "image/jpeg"

    /**
     * Writes throw in this stub, unlike the platform media provider, which accepts inserts,
     * updates and deletes.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException()
}
