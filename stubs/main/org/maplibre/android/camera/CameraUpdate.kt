// Stand-in for MapLibre Android's org.maplibre.android.camera.CameraUpdate.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

/** A camera move: to [target] (keeping the zoom when [zoom] is null), or fitting [bounds] inside [padding] pixels. */
class CameraUpdate internal constructor(
    internal val target: LatLng?,
    internal val zoom: Double?,
    internal val bounds: LatLngBounds?,
    internal val padding: Int,
)
