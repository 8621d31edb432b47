// Stand-in for MapLibre Android's org.maplibre.android.annotations.PolygonOptions.
package org.maplibre.android.annotations

import org.maplibre.android.geometry.LatLng

/** A filled area inside [points]. */
class PolygonOptions {
    val points = mutableListOf<LatLng>()
    var fillColor = 0
        private set

    fun addAll(points: List<LatLng>) = apply { this.points += points }
    fun fillColor(color: Int) = apply { this.fillColor = color }
}
