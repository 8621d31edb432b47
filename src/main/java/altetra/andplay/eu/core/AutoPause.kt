package altetra.andplay.eu.core

/**
 * Auto-pause for the local recording path: stop writing points while stationary for
 * [PAUSE_AFTER_MS], resume when movement returns. A speed reading alone is confirmed by a
 * distance check between fixes. [update] returns whether the caller should ignore this fix.
 */
class AutoPause {
    private var hasLast = false
    private var lastT: Long = 0
    private var lastLat = 0.0
    private var lastLon = 0.0
    private var belowSince: Long? = null
    private var stationary = false

    /** Feed a raw GPS fix; `true` while paused (the caller drops the fix). */
    fun update(tMs: Long, speed: Double, lat: Double, lon: Double): Boolean {
        // The first fix has nothing to compare against, so it never counts as moved.
        val moved = hasLast && movedSinceLast(tMs, lat, lon)
        hasLast = true
        lastT = tMs
        lastLat = lat
        lastLon = lon

        when {
            moved -> {
                // After real movement, a valid slow speed restarts the pause count from this fix.
                // Any other speed clears it.
                if (speed in 0.0..<SPEED_THRESHOLD_MPS) {
                    belowSince = tMs
                } else {
                    belowSince = null
                }
                stationary = false
            }
            speed < 0.0 -> {
                // Invalid speed with no movement to vouch for it: state held.
            }
            speed < SPEED_THRESHOLD_MPS -> {
                val since = belowSince ?: tMs.also { belowSince = it }
                // Pause once 180 s have passed since the first slow fix. A fast fix or movement
                // resets the count.
                stationary = tMs - since >= PAUSE_AFTER_MS
            }
            else -> {
                belowSince = null
                stationary = false
            }
        }
        return stationary
    }

    private fun movedSinceLast(tMs: Long, lat: Double, lon: Double): Boolean {
        val distance = haversineMeters(lastLat, lastLon, lat, lon)
        // Clamping to 1 ms avoids dividing by zero when timestamps are equal or go backwards.
        val dt = (tMs - lastT).coerceAtLeast(1) / 1000.0
        // Both tests must pass. For example, 60 m over 300 s is 0.2 m/s, which does not count as
        // moving.
        return distance >= MOVED_METERS && distance / dt > SPEED_THRESHOLD_MPS
    }

    companion object {
        /** The speed below which the fix counts as standing still. */
        const val SPEED_THRESHOLD_MPS = 0.3

        /** 3 minutes below the threshold without moving → park. */
        const val PAUSE_AFTER_MS = 180_000L

        /** Below this distance between fixes the positions are GPS scatter, not travel. */
        const val MOVED_METERS = 50.0
    }
}
