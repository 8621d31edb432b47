/*
 * Wraps a PhotoMatcher as a plain function that opens a PhotoItem's stream through matcher.open.
 */
package altetra.andplay.eu.ui

import java.io.InputStream

import altetra.andplay.eu.export.PhotoItem
import altetra.andplay.eu.export.PhotoMatcher

private class BundleOpener(private val matcher: PhotoMatcher) : (PhotoItem) -> InputStream? {
    override fun invoke(item: PhotoItem) = matcher.open(item)
}
