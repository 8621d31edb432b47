package altetra.andplay.eu.ui

import java.io.InputStream
import altetra.andplay.eu.export.PhotoItem
import altetra.andplay.eu.export.PhotoMatcher

/** Opens a photo's stream for the export. */
internal class PhotoOpener(private val matcher: PhotoMatcher) : (PhotoItem) -> InputStream? {
    /**
     * A null from the matcher is passed through, so callers must handle it.
     */
    override fun invoke(photo: PhotoItem): InputStream? = matcher.open(photo)
}
