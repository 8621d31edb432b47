package altetra.andplay.eu.ui

import altetra.andplay.eu.core.haversineMeters
import altetra.andplay.eu.core.Sample

/**
 * Cumulative distance (meters) at every sample, carried across recording runs.
 * Only steps within a run are counted, and stationary samples add nothing.
 */
internal fun cumulativeDistances(runs: List<List<Sample>>): DoubleArray {
    // One entry per sample across all runs in order, so i indexes the flattened samples.
    val distances = DoubleArray(runs.sumOf { it.size })
    var meters = 0.0
    var i = 0
    for (run in runs) {
        for (j in run.indices) {
            val sample = run[j]
            // The first sample of each run adds nothing, so gaps between runs never count.
            // Example: runs [[a, b], [c]] with a to b 100 m give [0, 100, 100].
            if (j > 0 && !sample.isStationary) {
                val previous = run[j - 1]
                meters += haversineMeters(previous.lat, previous.lon, sample.lat, sample.lon)
            }
            distances[i++] = meters
        }
    }
    return distances
}

/**
 * Elevation segments for plotting, one or more per recording run.
 *
 * Segments also break at samples without an altitude reading, so the plot cannot draw a
 * line through missing data.
 */
internal fun elevationLines(
    runs: List<List<Sample>>,
    distances: DoubleArray = cumulativeDistances(runs),
): List<List<ChartPoint>> = buildList {
    var i = 0
    runs.forEach { run ->
        var segment = mutableListOf<ChartPoint>()
        run.forEach { sample ->
            val altitude = sample.bestAltitude
            if (altitude == null) {
                if (segment.isNotEmpty()) add(segment)
                // A fresh list, since the old one was already added.
                segment = mutableListOf()
            } else {
                segment.add(ChartPoint(sampleIndex = i, distanceMeters = distances[i], altitude = altitude))
            }
            // Advances even for samples without altitude, keeping sampleIndex aligned with
            // distances.
            i++
        }
        if (segment.isNotEmpty()) add(segment)
    }
}
