package altetra.andplay.eu.map

/**
 * Bounds [points] to at most [maxPoints] for map rendering, always keeping
 * the original first and last point. A simple stride is used to pick the
 * points in between.
 */
fun <T> List<T>.simplifyForDisplay(maxPoints: Int = 5000): List<T> {
    val points = this
    require(maxPoints >= 2) { "maxPoints must keep both endpoints" }
    if (points.size <= maxPoints) return points
    if (maxPoints == 2) return listOf(points.first(), points.last())
    // This is the ceiling of (size - 1) / (maxPoints - 2), which allows at most maxPoints - 2
    // strided points plus the last. For example, 10001 points with maxPoints 5000 gives stride 3
    // and 3335 points.
    val stride = (points.size - 1 + maxPoints - 3) / (maxPoints - 2)
    val result = ArrayList<T>(maxPoints)
    var i = 0
    while (i < points.size - 1) {
        result.add(points[i])
        i += stride
    }
    result.add(points.last())
    return result
}

/**
 * Finds, by binary search, the index of the entry in the sorted (ascending)
 * [distances] array closest to [target], preferring the lower index on an
 * exact tie. Throws on an empty [distances] array, since there's nothing to
 * return an index into.
 */
fun nearestSampleIndexAtDistance(distances: DoubleArray, target: Double): Int {
    if (distances.isEmpty()) throw IllegalArgumentException("no distances")
    var lo = 0
    var hi = distances.lastIndex
    while (lo < hi) {
        val mid = (lo + hi) ushr 1
        if (distances[mid] < target) lo = mid + 1 else hi = mid
    }
    // The search leaves lo at the first entry >= target, and a tie goes to the lower index. For
    // example, [0, 10, 20] with target 15 ends with lo 2, and the tie returns 1.
    return if (lo > 0 && target - distances[lo - 1] <= distances[lo] - target) lo - 1 else lo
}
