/*
 * Suggests cuts for driving at a recording's start or end, scanning inward while speed stays at or
 * above the threshold.
 */
package altetra.andplay.eu.core

object SmartCut {

    data class Suggestion(
        val headCutEndMs: Long?,
        val tailCutStartMs: Long?,
    )

    // About 25 km/h in m/s
    const val DRIVING_THRESHOLD_MPS = 6.944444444444445
    const val MIN_SUSTAINED_MS = 2L * 60_000L

    fun detect(raw: List<Sample>): Suggestion {
        if (raw.size <= 2) return Suggestion(null, null)

        var driveStart = raw.first().timestampMs
        for (s in raw) {
            if (s.speed < DRIVING_THRESHOLD_MPS) break
            driveStart = s.timestampMs
        }
        // Samples at 0, 60, 120 and 180 s all fast, then slow at 240 s, give driveStart 180 s,
        // which meets two minutes, so the head cut ends at 180000.
        val head = takeIf { driveStart - raw.first().timestampMs >= MIN_SUSTAINED_MS }
            ?.let { driveStart }

        var driveEnd = raw.last().timestampMs
        for (s in raw.asReversed()) {
            if (s.speed < DRIVING_THRESHOLD_MPS) break
            driveEnd = s.timestampMs
        }
        val tail = takeIf { raw.last().timestampMs - driveEnd >= MIN_SUSTAINED_MS }
            ?.let { driveEnd }

        return Suggestion(headCutEndMs = head, tailCutStartMs = tail)
    }
}
