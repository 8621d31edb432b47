package altetra.andplay.eu.core

/**
 * Moving distance: segments that end at a stationary sample add no length.
 */
fun distanceMeters(runs: List<List<Sample>>): Double = runs.sumOf { run ->
    var d = 0.0
    for (i in 1 until run.size) {
        // The whole segment into a stationary sample is skipped, so position drift while standing
        // still adds no length.
        if (run[i].isStationary) continue
        val a = run[i - 1]; val b = run[i]
        d += haversineMeters(a.lat, a.lon, b.lat, b.lon)
    }
    d
}

/** Sum of the time spans that end at a non-stationary sample. */
fun movingTimeMs(runs: List<List<Sample>>): Long = runs.sumOf { run ->
    var t = 0L
    for (i in 1 until run.size) {
        if (run[i].isStationary) continue
        // Pauses count as zero time, and gaps between runs never count because each run is summed
        // on its own.
        t += run[i].timestampMs - run[i - 1].timestampMs
    }
    t
}

/** Cumulative uphill using a small hysteresis so GPS altitude noise doesn't inflate it. */
fun elevationGainMeters(runs: List<List<Sample>>): Double {
    var gain = 0.0
    runs.forEach { run ->
        var lowest: Double? = null
        run.forEach { s ->
            val alt = s.bestAltitude ?: return@forEach
            val low = lowest
            // A climb counts only once altitude is 3 m above the lowest point since the last
            // counted rise. E.g. 100, 102, 101, 104 adds 4 m.
            if (low == null) { lowest = alt }
            else if (alt >= low + 3.0) { gain += alt - low; lowest = alt }
            else if (alt < low) { lowest = alt }
        }
    }
    return gain
}

fun elapsedMs(runs: List<List<Sample>>): Long {
    val first = runs.firstOrNull()?.firstOrNull() ?: return 0L
    // Spans from the first sample to the last across all runs, so gaps between runs are included.
    return runs.last { it.isNotEmpty() }.last().timestampMs - first.timestampMs
}

/**
 * Split times per [stepMeters] of moving distance. The running split carries over from
 * one run to the next, so a split can straddle a gap; time at stationary samples counts
 * toward the split it happens in.
 */
fun splits(runs: List<List<Sample>>, stepMeters: Double): List<Split> {
    if (stepMeters <= 0) return emptyList()
    val out = mutableListOf<Split>()
    var covered = 0.0
    var nextBoundary = stepMeters
    var sliceMs = 0L
    runs.forEach { run ->
        for (i in 1 until run.size) {
            val a = run[i - 1]; val b = run[i]
            sliceMs += b.timestampMs - a.timestampMs
            if (b.isStationary) continue // stationary: time counts, distance doesn't
            covered += haversineMeters(a.lat, a.lon, b.lat, b.lon)
            // One long segment can finish several splits. Every split after the first gets 0 ms,
            // because sliceMs is already reset.
            while (covered >= nextBoundary) {
                out += Split(index = out.size + 1, durationMs = sliceMs)
                sliceMs = 0L
                nextBoundary += stepMeters
            }
        }
    }
    return out
}
