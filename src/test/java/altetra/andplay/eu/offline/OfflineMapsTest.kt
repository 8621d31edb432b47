/*
 * Tests offline map regions: a region added through OfflineRegions downloads, reaches completion
 * and can be removed, and OpportunisticDownloader adds regions as the position moves. The download
 * only advances as the main looper's clock advances, so the tests drive it through the looper's
 * shadow. The downloader is given a fake clock and stub callbacks, with its addRegion callback
 * wired to the same OfflineRegions the checks read.
 */
package altetra.andplay.eu.offline

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import altetra.andplay.eu.core.LatLon
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineMapsTest {
    /**
     * A getter, so each use calls OfflineRegions.get again with the application context.
     */
    private val offline get() = OfflineRegions.get(ApplicationProvider.getApplicationContext())
    private val main get() = shadowOf(Looper.getMainLooper())

    private fun named(name: String) = offline.regions.value.filter { it.name == name }

    @Test fun addedRegionDownloadsThenDeletes() {
        offline.add("Hills", boundsAround(48.0, 11.0, 5.0), 0, 14)
        main.idle()
        val started = named("Hills").single()
        assertEquals(RegionState.DOWNLOADING, started.state)
        // After a plain idle the region is only partly fetched; completion needs the looper's
        // clock to move on.
        assertTrue(started.tilesCompleted < started.resourcesExpected)

        main.idleFor(Duration.ofMinutes(1))
        val done = named("Hills").single()
        assertEquals(RegionState.DOWNLOADED, done.state)
        assertEquals(done.resourcesExpected, done.tilesCompleted)

        offline.remove(done)
        main.idle()
        // Reloading after the removal makes the final check read the regions anew, not just the
        // list the removal left behind.
        offline.reload()
        main.idle()
        assertTrue(named("Hills").isEmpty())
    }

    @Test fun opportunisticDownloadAddsARegionOnceMoved() {
        // A fake clock the downloader reads through its clock lambda; each tick below comes one
        // PROBE_INTERVAL_MS after the last.
        var now = 0L
        // Joined as RecordingService joins it.
        val downloader = OpportunisticDownloader(
            clock = { now },
            network = { true },
            addRegion = { name, bounds, minZ, maxZ -> offline.add(name, bounds, minZ, maxZ) },
            shouldFetch = { true },
            nameFor = { "Around me, $it" },
        )
        downloader.start(LatLon(48.0, 11.0))
        downloader.updateLocation(LatLon(48.0, 11.0))
        now += OpportunisticDownloader.PROBE_INTERVAL_MS
        downloader.tick()
        // About 1.1 km from the first fetch: too close for another.
        downloader.updateLocation(LatLon(48.01, 11.0))
        now += OpportunisticDownloader.PROBE_INTERVAL_MS
        downloader.tick()
        // At 0.02° of latitude, about 2.2 km from the first fetch, the third tick adds a second
        // region, so two regions are expected in all.
        downloader.updateLocation(LatLon(48.02, 11.0))
        now += OpportunisticDownloader.PROBE_INTERVAL_MS
        downloader.tick()
        main.idle()

        val added = offline.regions.value.filter { it.name.startsWith("Around me, ") }.map { it.name }
        assertEquals(listOf("Around me, 300000", "Around me, 900000"), added)
    }
}
