/*
 * Draws one grid cell per photo. Selection is stored as a set of deselected uris, so every photo
 * starts selected and each tap adds or removes its uri.
 */
package altetra.andplay.eu.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import altetra.andplay.eu.export.PhotoItem

/** Draws one thumbnail, toggling whether it is selected when tapped. */
internal class PhotoGridItem(
    private val items: List<Any?>,
    private val deselected: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast assumes every item in the list is a PhotoItem; any other type throws.
        val photo = items[index] as PhotoItem
        val selected = photo.uri !in deselected.value
        Thumbnail(photo, selected) {
            deselected.value = if (selected) deselected.value + photo.uri else deselected.value - photo.uri
        }
    }
}
