package altetra.andplay.eu.ui

import altetra.andplay.eu.core.Edits
import altetra.andplay.eu.core.LatLon
import altetra.andplay.eu.core.NerdStats
import altetra.andplay.eu.core.Sample
import altetra.andplay.eu.core.TrackStats
import altetra.andplay.eu.core.cutSegments
import altetra.andplay.eu.core.editedRuns
import altetra.andplay.eu.core.nerdStats
import altetra.andplay.eu.core.trackStats

// Everything the screen derives from a track's samples. Built once per read (or per tick, live).
/**
 * For lines from elevationLines, each ChartPoint.sampleIndex also indexes distances.
 */
internal data class Detail(
    val runs: List<List<Sample>>,
    val flat: List<Sample>,
    /** The kept runs, for drawing. */
    val mapRuns: List<List<LatLon>>,
    /** The cut-away stretches, drawn apart from the route. */
    val mapCuts: List<List<LatLon>>,
    val distances: DoubleArray,
    val lines: List<List<ChartPoint>>,
    val stats: TrackStats,
    val nerd: NerdStats,
)

internal fun detailOf(samples: List<Sample>, edits: Edits): Detail {
    fun latLon(runs: List<List<Sample>>): List<List<LatLon>> =
        runs.map { run -> run.map { LatLon(it.lat, it.lon) } }

    val runs = editedRuns(samples, edits)
    /**
     * Distances follow the edited runs, so the chart, the timeline marks and the nearest-sample
     * lookup all measure along the kept route only.
     */
    val distances = cumulativeDistances(runs)
    /**
     * Stored edits shape the runs, distances, chart and stats. The cut-away stretches and the nerd
     * stats are taken from the raw samples, so nerd stats count points that were cut.
     */
    return Detail(
        runs = runs,
        flat = runs.flatten(),
        mapRuns = latLon(runs),
        mapCuts = latLon(cutSegments(samples, edits)),
        distances = distances,
        lines = elevationLines(runs, distances),
        stats = trackStats(runs),
        nerd = nerdStats(samples),
    )
}
