// Stand-in for MapLibre Android's org.maplibre.android.annotations.MarkerOptions.
package org.maplibre.android.annotations

import org.maplibre.android.geometry.LatLng

/** A pin at [position]. */
class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set

    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String) = apply { this.title = title }
}
