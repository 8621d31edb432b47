package altetra.andplay.eu.core

/**
 * A trail split into the part still ahead ([remaining]) and the part already
 * behind ([passed]). Coordinates only.
 */
data class TrailSplit(val remaining: List<LatLon>, val passed: List<LatLon>)
