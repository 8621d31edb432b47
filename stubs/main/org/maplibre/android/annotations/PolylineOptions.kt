// Stand-in for MapLibre Android's org.maplibre.android.annotations.PolylineOptions.
package org.maplibre.android.annotations

import org.maplibre.android.geometry.LatLng

/** A line through [points]. */
class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var color = 0
        private set
    var width = 0f
        private set

    fun addAll(points: List<LatLng>) = apply { this.points += points }
    fun color(color: Int) = apply { this.color = color }
    fun width(width: Float) = apply { this.width = width }
}
