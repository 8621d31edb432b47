// Stand-in for MapLibre Android's org.maplibre.android.maps.Style: it only keeps the style's address and JSON.
package org.maplibre.android.maps

/** A loaded map style. */
class Style internal constructor(val uri: String, val json: String) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
