/*
 * Checks trackStats, elapsedMs, splits and nerdStats on one five-fix track. Its segment index
 * changes after a 300 s gap. The gap must count toward elapsed time, but not toward moving time,
 * distance or climb, while the diagnostic stats report it.
 */
package altetra.andplay.eu.core

import org.junit.Assert.assertEquals
import org.junit.Test

class StatsTest {
    // 0.001° of latitude is about 111.2 m.
    private fun s(t: Long, lat: Double, gps: Double?, fused: Double?, acc: Double, speed: Double,
                  stationary: Boolean = false, segment: Int = 0, hPa: Double? = null) =
        Sample(t * 1000, lat, 11.0, gps, fused, hPa, acc, speed, stationary, segment)

    // Two segments with a 300 s gap between them; the third fix stands still.
    private val samples = listOf(
        s(0, 48.000, 100.0, null, 5.0, 1.0, hPa = 1000.0),
        s(60, 48.001, 104.0, null, 3.0, 2.0),
        s(120, 48.002, 104.0, null, 8.0, 0.0, stationary = true),
        s(420, 48.003, null, 100.0, 4.0, -1.0, segment = 1),
        s(480, 48.004, 96.0, null, 6.0, 3.0, segment = 1),
    )

    /**
     * editedRuns splits at the segment change into runs of three fixes and two fixes. The distance
     * is made of two 111.2 m steps, 0→60 s and 420→480 s; the step into the standstill fix adds
     * nothing.
     */
    @Test fun trackStatsSkipTheGapAndStandstill() {
        val runs = editedRuns(samples, Edits())
        assertEquals(2, runs.size)
        val st = trackStats(runs)
        assertEquals(222.4, st.distanceMeters, 0.1)
        assertEquals(480_000L, st.elapsedMs)
        // An extra empty run leaves elapsedMs unchanged.
        assertEquals(480_000L, elapsedMs(runs + listOf(emptyList())))
        assertEquals(120_000L, st.movingMs)
        // 222.4 m over 120 s of moving time is about 1.85 m/s. The -1.0 speed is not taken for the
        // maximum.
        assertEquals(222.4 / 120, st.avgMovingSpeedMps!!, 0.01)
        assertEquals(3.0, st.maxSpeedMps!!, 0.0)
        // The 104 → 100 drop across the gap counts neither way.
        assertEquals(4.0, st.gainMeters, 1e-9)
        assertEquals(4.0, st.lossMeters, 1e-9)
        assertEquals(96.0, st.minAltitude!!, 0.0)
        assertEquals(104.0, st.maxAltitude!!, 0.0)
        // Split time carries over the gap without counting it; numbering starts at 1.
        assertEquals(listOf(Split(1, 60_000), Split(2, 120_000)), splits(runs, 100.0))
    }

    /**
     * The intervals are 60, 60, 300 and 60 s, so the median is 60 s. The accuracies sorted are 3,
     * 4, 5, 6 and 8. Four of the five fixes have a speed of zero or more and a GPS altitude, while
     * one has a pressure reading and one is stationary.
     */
    @Test fun nerdStatsCountTheGap() {
        assertEquals(
            NerdStats(
                points = 5, segments = 2, medianIntervalMs = 60_000, longestGapMs = 300_000,
                longestGapEndMs = 420_000, gapsOver60s = 1, timeInGapsMs = 300_000,
                coveragePercent = 37.5, bestAccuracyMeters = 3.0, medianAccuracyMeters = 5.0,
                p90AccuracyMeters = 8.0, withSpeedPercent = 80.0, withGpsAltitudePercent = 80.0,
                withBarometerPercent = 20.0, stationaryPercent = 20.0,
            ),
            nerdStats(samples),
        )
    }
}
