package altetra.andplay.eu.core

/** Granularities offered for the distance timeline, in meters. */
val TIMELINE_STEPS = listOf(100.0, 500.0, 1_000.0, 5_000.0)

/** Default granularity by track length: a short walk gets 100 m marks, a long track 5 km. */
fun defaultTimelineStep(totalMeters: Double): Double = when {
    totalMeters < 2_000 -> 100.0
    totalMeters < 10_000 -> 500.0
    totalMeters < 20_000 -> 1_000.0
    else -> 5_000.0
}

/**
 * Walks the trail by moving distance and emits a mark each time a multiple of
 * [stepMeters] is reached. The crossing time is interpolated linearly within the
 * segment; segments ending at a stationary sample add no distance.
 */
fun timelineMarks(runs: List<List<Sample>>, stepMeters: Double): List<TimelineMark> {
    if (stepMeters <= 0.0) return emptyList()
    // If the first run is empty, there are no marks, even when later runs have samples.
    val trackStart = runs.firstOrNull()?.firstOrNull()?.timestampMs ?: return emptyList()
    val marks = mutableListOf<TimelineMark>()
    var covered = 0.0
    var nextThreshold = stepMeters
    var previousTime = trackStart
    for (run in runs) {
        for (i in 1 until run.size) {
            val b = run[i]
            if (b.isStationary) continue
            val a = run[i - 1]
            val segment = haversineMeters(a.lat, a.lon, b.lat, b.lon)
            // One segment can cross several thresholds.
            while (segment > 0.0 && covered + segment >= nextThreshold) {
                // E.g. covered 950 m, segment 100 m over 20 s, threshold 1000 m: 50/100 of 20000
                // ms puts the mark 10000 ms after a.
                val at = a.timestampMs + Math.round((nextThreshold - covered) / segment * (b.timestampMs - a.timestampMs))
                marks += TimelineMark(
                    distanceMeters = nextThreshold,
                    reachedAtMs = at,
                    sinceStartMs = at - trackStart,
                    intervalMs = at - previousTime,
                )
                previousTime = at
                nextThreshold += stepMeters
            }
            // Added only after this segment's marks are emitted, so the interpolation measures
            // from the segment's start.
            covered += segment
        }
    }
    return marks
}
