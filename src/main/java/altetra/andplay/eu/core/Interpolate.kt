package altetra.andplay.eu.core

/**
 * Linearly-interpolated coordinate at absolute epoch [tMs]. Clamps to first/last sample outside
 * the trajectory. Returns null if [samples] is empty.
 */
fun coordinateAt(samples: List<Sample>, tMs: Long): Pair<Double, Double>? =
    interpolate(samples, tMs) { a, b, f -> (a.lat + (b.lat - a.lat) * f) to (a.lon + (b.lon - a.lon) * f) }

/**
 * Linearly-interpolated [Sample.bestAltitude] at [tMs]. When only one of the two bracketing
 * samples has an altitude, that one is returned. Returns null if [samples] is empty or neither
 * bracketing sample has an altitude.
 */
fun altitudeAt(samples: List<Sample>, tMs: Long): Double? =
    interpolate(samples, tMs) { a, b, f ->
        val aa = a.bestAltitude
        val bb = b.bestAltitude
        when {
            // When one altitude is missing, the other is returned whatever the fraction.
            aa == null -> bb
            bb == null -> aa
            else -> aa + (bb - aa) * f
        }
    }

/**
 * Shared clamp-then-lerp scaffold for [coordinateAt] and [altitudeAt]. Returns null on an empty
 * list or a `tMs` that doesn't fall inside any `(prev, curr)` pair, which can only happen when
 * the samples are out of order.
 */
private inline fun <T> interpolate(
    samples: List<Sample>,
    tMs: Long,
    lerp: (Sample, Sample, f: Double) -> T,
): T? {
    if (samples.isEmpty()) return null
    // Lerping a sample with itself at f = 0 returns that sample's own values. At the clamp,
    // altitude is null when that sample has none.
    if (tMs <= samples.first().timestampMs) return lerp(samples.first(), samples.first(), 0.0)
    if (tMs >= samples.last().timestampMs) return lerp(samples.last(), samples.last(), 0.0)
    for (i in 1 until samples.size) {
        val prev = samples[i - 1]
        val curr = samples[i]
        // The range is inclusive, so when timestamps are equal the first matching pair wins.
        if (tMs in prev.timestampMs..curr.timestampMs) {
            val spanMs = curr.timestampMs - prev.timestampMs
            // Equal timestamps would divide by zero, so the earlier sample is used.
            if (spanMs <= 0L) return lerp(prev, prev, 0.0)
            // For example, prev at 1000, curr at 3000 and tMs 1500 give f = 0.25.
            val f = (tMs - prev.timestampMs).toDouble() / spanMs
            return lerp(prev, curr, f)
        }
    }
    return null
}
