package altetra.andplay.eu.core

/** A WGS84 coordinate in degrees. */
data class LatLon(val lat: Double, val lon: Double)
