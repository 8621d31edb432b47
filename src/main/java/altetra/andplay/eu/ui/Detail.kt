package altetra.andplay.eu.ui

import altetra.andplay.eu.core.LatLon
import altetra.andplay.eu.core.NerdStats
import altetra.andplay.eu.core.Sample
import altetra.andplay.eu.core.TrackStats

/**
 * For lines from elevationLines, each ChartPoint.sampleIndex also indexes distances.
 */
private class Detail(
    val runs: List<List<Sample>>,
    val flat: List<Sample>,
    val mapRuns: List<List<LatLon>>,
    val mapCuts: List<List<LatLon>>,
    val distances: DoubleArray,
    val lines: List<List<ChartPoint>>,
    val stats: TrackStats,
    val nerd: NerdStats,
)
