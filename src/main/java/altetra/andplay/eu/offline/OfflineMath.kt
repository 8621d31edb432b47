package altetra.andplay.eu.offline

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow

/** A box reaching [radiusKm] kilometres each way from (lat, lon), in degrees. */
fun boundsAround(lat: Double, lon: Double, radiusKm: Double): Bounds {
    // A degree of latitude is about 111 km.
    val latDelta = radiusKm / 111.0
    // The clamp keeps the longitude span at most ten times the latitude span near the poles,
    // instead of letting it grow without bound.
    val cosLat = cos(Math.toRadians(lat)).let { if (it < 0.1) 0.1 else it }
    val lonDelta = radiusKm / (111.0 * cosLat)
    return Bounds(lat - latDelta, lon - lonDelta, lat + latDelta, lon + lonDelta)
}

/** Rough tile count for [bounds] across [minZoom]..[maxZoom]. */
fun roughTileCount(bounds: Bounds, minZoom: Int, maxZoom: Int): Int {
    val dLat = abs(bounds.north - bounds.south)
    val dLon = abs(bounds.east - bounds.west)
    var total = 0.0
    for (z in minZoom..maxZoom) {
        // This is the tile width in degrees at zoom z. It is reused for latitude, which is why the
        // count is rough, and each zoom counts at least one tile.
        val tileDeg = 360.0 / 2.0.pow(z)
        total += max(1.0, ceil(dLon / tileDeg)) * max(1.0, ceil(dLat / tileDeg))
    }
    return total.toInt()
}
