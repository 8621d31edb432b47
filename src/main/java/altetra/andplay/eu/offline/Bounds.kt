package altetra.andplay.eu.offline

/** A south/west/north/east rectangle in degrees. */
data class Bounds(val south: Double, val west: Double, val north: Double, val east: Double)
