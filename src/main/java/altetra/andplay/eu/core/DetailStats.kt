package altetra.andplay.eu.core

import kotlin.math.ceil

// Track detail statistics. A "gap" is an interval between consecutive
// timestamps longer than GAP_THRESHOLD_MS.

/** Recording intervals longer than this are gaps. */
const val GAP_THRESHOLD_MS = 60_000L

/** Derived statistics for a track made of [runs] of samples. */
fun trackStats(runs: List<List<Sample>>): TrackStats {
    // One pass for the point-wise stats.
    var maxSpeed: Double? = null
    var minAltitude: Double? = null
    var maxAltitude: Double? = null
    for (run in runs) for (s in run) {
        // A negative speed means none. maxSpeed stays null if no sample has a valid speed.
        if (s.speed >= 0) maxSpeed = maxOf(maxSpeed ?: 0.0, s.speed)
        s.bestAltitude?.let {
            minAltitude = minOf(minAltitude ?: it, it)
            maxAltitude = maxOf(maxAltitude ?: it, it)
        }
    }
    val dist = distanceMeters(runs)
    val moving = movingTimeMs(runs)
    return TrackStats(
        distanceMeters = dist,
        elapsedMs = elapsedMs(runs),
        movingMs = moving,
        avgMovingSpeedMps = if (moving > 0) dist / (moving / 1000.0) else null,
        maxSpeedMps = maxSpeed,
        gainMeters = elevationGainMeters(runs),
        lossMeters = elevationLossMeters(runs),
        minAltitude = minAltitude,
        maxAltitude = maxAltitude,
    )
}

/**
 * Hysteresis descent total: only a drop of at least 3 m below the running reference counts, so
 * noise bouncing around a steady altitude is ignored rather than summed.
 */
fun elevationLossMeters(runs: List<List<Sample>>): Double {
    var loss = 0.0
    for (run in runs) {
        // The reference resets per run, so a drop across a run boundary is never counted.
        var reference: Double? = null
        for (s in run) {
            val alt = s.bestAltitude ?: continue
            val ref = reference
            when {
                ref == null -> reference = alt
                // With ref 100, a reading of 98 is ignored and leaves ref alone. A reading of 97
                // adds 3 m and becomes the new ref. Any rise moves ref up at once.
                alt <= ref - 3.0 -> {
                    loss += ref - alt
                    reference = alt
                }
                alt > ref -> reference = alt
            }
        }
    }
    return loss
}

/** Diagnostics for the Details screen's "Nerd stats" section. */
fun nerdStats(samples: List<Sample>): NerdStats {
    // n samples give n − 1 intervals. With 0 or 1 samples there are none, so the median interval
    // and max gap stay null.
    val intervals =
        LongArray((samples.size - 1).coerceAtLeast(0)) { samples[it + 1].timestampMs - samples[it].timestampMs }
    var maxGap: Long? = null
    var maxGapEnd: Long? = null
    var gaps = 0
    var gapTime = 0L
    for (i in intervals.indices) {
        val dt = intervals[i]
        // A null maxGap always takes the first interval. The strict > keeps the earliest of equal
        // maxima.
        if (maxGap?.let { dt > it } != false) {
            maxGap = dt
            maxGapEnd = samples[i + 1].timestampMs
        }
        // A 61 s interval counts as a gap, but exactly 60 s does not.
        if (dt > GAP_THRESHOLD_MS) { gaps += 1; gapTime += dt }
    }
    // For example, 600 s elapsed with one 120 s gap gives a coveragePercent of 80.
    val elapsed = if (samples.size > 1) samples.last().timestampMs - samples.first().timestampMs else 0L
    val horiz =
        samples.map { it.horizontalAccuracy }.filter { it >= 0 }.sorted()
    // P90 is nearest-rank: 10 values give the 9th smallest, and 1 value gives itself.
    return NerdStats(
        points = samples.size,
        segments = samples.map { it.segment }.distinct().size,
        medianIntervalMs = intervals.sorted().takeIf { it.isNotEmpty() }?.let { Math.round(median(it.map(Long::toDouble))) },
        longestGapMs = maxGap,
        longestGapEndMs = maxGapEnd,
        gapsOver60s = gaps,
        timeInGapsMs = gapTime,
        coveragePercent = elapsed.takeIf { it > 0 }?.let { (it - gapTime) * 100.0 / it },
        bestAccuracyMeters = horiz.firstOrNull(),
        medianAccuracyMeters = horiz.takeIf { it.isNotEmpty() }?.let { median(it) },
        p90AccuracyMeters = horiz.takeIf { it.isNotEmpty() }?.let { it[ceil(it.size * 0.9).toInt() - 1] },
        withSpeedPercent = percent(samples) { it.speed >= 0 },
        withGpsAltitudePercent = percent(samples) { it.altitudeGps != null },
        withBarometerPercent = percent(samples) { it.pressureHpa != null },
        stationaryPercent = percent(samples) { it.isStationary },
    )
}

/**
 * An empty list gives 0 rather than NaN.
 */
private fun percent(list: List<Sample>, predicate: (Sample) -> Boolean): Double =
    if (list.isEmpty()) 0.0 else list.count(predicate) * 100.0 / list.size

private fun median(sorted: List<Double>): Double {
    val mid = sorted.size / 2
    // Needs a non-empty sorted list. An even count averages the two middle values.
    return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2.0
}
