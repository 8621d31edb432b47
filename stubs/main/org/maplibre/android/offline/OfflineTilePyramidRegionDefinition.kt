// Stand-in for MapLibre Android's org.maplibre.android.offline.OfflineTilePyramidRegionDefinition.
package org.maplibre.android.offline

import org.maplibre.android.geometry.LatLngBounds

/** A region to keep offline: the tiles of [styleURL] covering [bounds] from [minZoom] to [maxZoom]. */
class OfflineTilePyramidRegionDefinition(
    val styleURL: String,
    val bounds: LatLngBounds,
    val minZoom: Double,
    val maxZoom: Double,
    val pixelRatio: Float,
)
