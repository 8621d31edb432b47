// Stand-in for MapLibre Android's org.maplibre.android.maps.Projection.
package org.maplibre.android.maps

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import org.maplibre.android.geometry.LatLng

/** Turns view pixels into coordinates for the map's current camera (web mercator, 512-pixel tiles). */
class Projection internal constructor(private val map: MapLibreMap, private val view: MapView) {
    fun fromScreenLocation(point: PointF): LatLng {
        val world = worldPixels(map.zoom)
        val x = mercatorX(map.target.longitude) + (point.x - view.width / 2.0) / world
        val y = mercatorY(map.target.latitude) + (point.y - view.height / 2.0) / world
        return fromMercator(x, y)
    }
}

internal fun worldPixels(zoom: Double) = 512 * 2.0.pow(zoom)

/** Web-mercator x in 0..1, west to east. */
internal fun mercatorX(lon: Double) = (lon + 180) / 360

internal fun fromMercator(x: Double, y: Double) = LatLng(Math.toDegrees(2 * atan(exp(PI * (1 - 2 * y)))) - 90, x * 360 - 180)

/** Web-mercator y in 0..1, north to south. */
internal fun mercatorY(lat: Double): Double {
    val r = Math.toRadians(lat.coerceIn(-85.0511, 85.0511))
    return (1 - ln(tan(r) + 1 / cos(r)) / PI) / 2
}
