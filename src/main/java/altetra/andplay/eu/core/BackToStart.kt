package altetra.andplay.eu.core

/**
 * The current location against a recorded [track], split at its nearest vertex.
 *
 * Nearest vertex, not nearest point on the polyline. The earliest of equally near vertices wins.
 *
 * @return the (walked, unwalked) halves, sharing the split vertex as their overlap
 */
fun splitAtNearest(track: List<LatLon>, current: LatLon): TrailSplit {
    if (track.isEmpty()) return TrailSplit(emptyList(), emptyList())
    val nearest = track.indices.minBy { i ->
        haversineMeters(track[i].lat, track[i].lon, current.lat, current.lon)
    }
    // Both halves hold the nearest vertex. For example, 5 points with the nearest at index 2 split
    // into [0..2] and [2..4].
    return TrailSplit(track.subList(0, nearest + 1), track.subList(nearest, track.size))
}

/**
 * Rotation for the navigation arrow, in ±180°: 0 means pointing straight at the target,
 * non-zero means the arrow has to swing to the left or right (bearing minus heading).
 */
fun arrowRotation(bearingDegrees: Double, headingDegrees: Double): Double {
    val d = (bearingDegrees - headingDegrees) % 360.0
    // The first % keeps d within (-360, 360), so adding 540 keeps it positive. For example,
    // bearing 10 and heading 350 give +20.
    return (d + 540.0) % 360.0 - 180.0
}

/**
 * The compass heading on screen from a sensor azimuth, the display rotation and the magnetic
 * declination, normalised to [0, 360).
 */
fun screenHeading(azimuthDegrees: Double, displayRotationDegrees: Int, declinationDegrees: Double): Double {
    val oriented = (azimuthDegrees + displayRotationDegrees + declinationDegrees) % 360.0
    // Kotlin's % keeps the sign of the dividend, so a negative sum is lifted by 360.
    return (oriented + 360.0) % 360.0
}

/** Whether a fix is still current for navigation: 120 s or less old. */
fun isFreshFix(ageMs: Long): Boolean = ageMs in 0L..120_000L

/** Whether a reported horizontal accuracy in metres is too poor for navigation. */
fun isLowConfidence(accuracyMeters: Double): Boolean = accuracyMeters < 0.0 || accuracyMeters > 50.0
