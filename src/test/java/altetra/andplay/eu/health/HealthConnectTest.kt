/*
 * Checks the Health Connect export in three ways: from the detail screen's Edit menu,
 * automatically when RecordingService finishes a recording with saving enabled, and directly
 * through HealthService.save. Saved records land in the shared stored list, which is cleared
 * before each test. held() reduces that list to pairs of type and client id, so the tests can show
 * that saving again replaces records rather than adding to them.
 */
package altetra.andplay.eu.health

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import altetra.andplay.eu.AlteTraApp
import altetra.andplay.eu.MainActivity
import altetra.andplay.eu.core.ActivityType
import altetra.andplay.eu.core.Sample
import altetra.andplay.eu.core.StartChoice
import altetra.andplay.eu.host.HostRule
import altetra.andplay.eu.host.ShadowHealthConnectManager.Companion.stored
import altetra.andplay.eu.recording.RecordingService
import altetra.andplay.eu.ui.T0
import altetra.andplay.eu.ui.openDetail
import altetra.andplay.eu.ui.seedWalk
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import altetra.andplay.eu.recording.until
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class HealthConnectTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<AlteTraApp>()

    /**
     * stored lives in a companion object and outlives a single test, so each test starts from an
     * empty list.
     */
    @Before fun emptyStore() = stored.clear()

    /** What the Health Connect stand-in holds: record type and client id. */
    private fun held() = stored.map { it.javaClass.simpleName to it.metadata.clientRecordId }.toSet()

    @Test fun detailMenuSavesASessionAndADistanceAndSavingAgainReplacesThem() {
        seedWalk()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.openDetail()
            // Each round waits for its own toast, 1 and then 2. After the second save the store
            // still holds exactly two records with the same client ids.
            for (saves in 1..2) {
                rule.onNodeWithText("Edit \u25BE").performClick()
                rule.onNodeWithText("Save to Health Connect").performClick()
                rule.waitUntil(10_000) { ShadowToast.shownToastCount() == saves }
                assertEquals("Saved to Health Connect.", ShadowToast.getTextOfLatestToast())
                assertEquals(2, stored.size)
                assertEquals(setOf("ExerciseSessionRecord" to sessionClientId("a1"),
                    "DistanceRecord" to distanceClientId("a1")), held())
            }
        }
    }

    @Test fun finishingARecordingSavesItWhenSavingIsEnabled() {
        // Saving is switched on and fine location is granted with GPS enabled, so the service can
        // start recording and receive the fixes below.
        HealthService.setEnabled(app, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        RecordingService.start(app, ActivityType.WALK, "Evening walk", StartChoice.BALANCED, false)
        // The service is built from the intent that start() sent, and then driven through create
        // and startCommand by hand.
        val service = Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService)
        try {
            service.create().startCommand(0, 1)
            until { RecordingService.state.value.activityId != null }
            val id = RecordingService.state.value.activityId!!
            // Three fixes 10 s and about 111 m apart.
            for (i in 0..2) locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // Fix times are 10 s apart in wall-clock time, and elapsedRealtimeNanos gives 10,
                // 20 and 30 s since boot.
                latitude = 48.0 + i * 0.001; longitude = 11.0; time = 1_000_000L + i * 10_000L
                elapsedRealtimeNanos = (i + 1) * 10_000_000_000L; accuracy = 5f; speed = 2f
            })
            until { RecordingService.state.value.track.size == 3 }

            assertTrue(runBlocking { RecordingService.stop() })
            // The records are written after stop() returns, so the test waits until both appear.
            until { stored.size == 2 }
            assertEquals(setOf("ExerciseSessionRecord" to sessionClientId(id),
                "DistanceRecord" to distanceClientId(id)), held())
        } finally {
            // Destroying the service in finally keeps a failed test from leaving it running for
            // the next one.
            service.destroy()
        }
    }

    /**
     * Both saves use the id d1. The first, as a WALK over two fixes about 1.1 km apart, stores a
     * session and a distance; the second, as a DRIVE, leaves only the session.
     */
    @Test fun aDriveStoresNoDistanceRecordAndDropsAnEarlierOne() = runBlocking {
        val runs = listOf((0..1).map { Sample(T0 + it * 60_000L, 48.0 + it * 0.01, 11.0, null, null, null, 5.0, 1.0, false, 0) })
        val health = HealthService(app)
        assertTrue(health.save("d1", "Errand", ActivityType.WALK, runs).isSuccess)
        assertTrue(health.save("d1", "Errand", ActivityType.DRIVE, runs).isSuccess)
        assertEquals(setOf("ExerciseSessionRecord" to sessionClientId("d1")), held())
    }
}
