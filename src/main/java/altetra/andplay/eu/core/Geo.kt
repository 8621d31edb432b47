package altetra.andplay.eu.core

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

private const val EARTH_RADIUS_M = 6_371_000.0

/**
 * Great-circle distance in metres between two WGS84 coordinates, using a spherical earth model.
 */
fun haversineMeters(
    aLat: Double, aLon: Double,
    bLat: Double, bLon: Double,
): Double {
    val aLatRad = Math.toRadians(aLat)
    val bLatRad = Math.toRadians(bLat)
    val dLat = bLatRad - aLatRad
    val dLon = Math.toRadians(bLon - aLon)
    val h = sin(dLat / 2) * sin(dLat / 2) +
        cos(aLatRad) * cos(bLatRad) * sin(dLon / 2) * sin(dLon / 2)
    // With this radius, one degree of latitude comes to about 111,195 m.
    return 2 * EARTH_RADIUS_M * atan2(sqrt(h), sqrt(1 - h))
}

/**
 * Initial compass bearing in degrees from `(aLat, aLon)` to `(bLat, bLon)`, measured clockwise
 * from true north. Range is `[0, 360)`.
 */
fun bearingDegrees(
    aLat: Double, aLon: Double,
    bLat: Double, bLon: Double,
): Double {
    val aLatRad = Math.toRadians(aLat)
    val bLatRad = Math.toRadians(bLat)
    val dLon = Math.toRadians(bLon - aLon)
    val y = sin(dLon) * cos(bLatRad)
    val x = cos(aLatRad) * sin(bLatRad) -
        sin(aLatRad) * cos(bLatRad) * cos(dLon)
    val deg = Math.toDegrees(atan2(y, x))
    // atan2 returns degrees in (-180, 180]. Adding 360 and taking mod 360 maps -90 to 270.
    // Identical points give 0.
    return (deg + 360.0) % 360.0
}
