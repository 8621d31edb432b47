// Stand-in for MapLibre Android's org.maplibre.android.geometry.LatLngBounds.
package org.maplibre.android.geometry

/** The smallest latitude/longitude box around the points given to its [Builder]. */
class LatLngBounds private constructor(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(latLng: LatLng): Builder = apply { points += latLng }

        fun build(): LatLngBounds {
            // As in the library, a box needs at least two points.
            if (points.size < 2) throw IllegalArgumentException("Cannot create a LatLngBounds from ${points.size} items")
            return LatLngBounds(
                points.maxOf { it.latitude }, points.maxOf { it.longitude },
                points.minOf { it.latitude }, points.minOf { it.longitude },
            )
        }
    }
}
