/*
 * Walks whole user journeys through MainActivity on a 400×800 dp Robolectric screen: starting a
 * recording, renaming it from the settings sheet, back-to-start guidance on a seeded walk, and the
 * dialog shown for an interrupted recording. HostRule wraps the empty compose rule, which attaches
 * to whatever activity ActivityScenario launches. Robolectric records service starts without
 * running them, so runService builds RecordingService from the intent the app handed over and
 * keeps the controller for teardown. Each journey ends by reading state back through the
 * repository, RecordingPrefs, RecordingService's static state or the MapLibre map found in the
 * activity's view tree.
 */
package altetra.andplay.eu.ui

import android.Manifest
import android.app.ActivityManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import altetra.andplay.eu.AlteTraApp
import altetra.andplay.eu.MainActivity
import altetra.andplay.eu.core.ActivityType
import altetra.andplay.eu.core.SamplingProfile
import altetra.andplay.eu.core.Sample
import altetra.andplay.eu.core.StartChoice
import altetra.andplay.eu.data.ActivityRecord
import altetra.andplay.eu.host.HostRule
import altetra.andplay.eu.recording.RecordingPrefs
import altetra.andplay.eu.recording.RecordingService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivityManager.ApplicationStartInfoBuilder

/** The jobs walked through the app's own screens, from MainActivity on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class JourneysTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<AlteTraApp>()
    private val services = mutableListOf<ServiceController<RecordingService>>()

    // RecordingService keeps its state in static flows; destroying resets them for later tests.
    @After fun destroyServices() = services.forEach { it.destroy() }

    /**
     * Reads the first value observeActivity emits; the !! makes a missing record fail the test.
     */
    private fun record(id: String) = runBlocking { app.repository.observeActivity(id).first()!! }

    /** Runs the service from the intent the app handed to Android, as the system would. */
    private fun runService(intent: Intent) {
        // The controller is kept so destroyServices can reset the service's static state
        // afterwards.
        services += Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1)
    }

    @Test fun startRecordingFromTheStartScreen() {
        // Location, background location and notifications are granted and battery optimisation is
        // ignored before launch, and tapping Start must then lead to a recorded service start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Record").performClick()
            rule.waitFor("Start a recording")
            rule.onNodeWithText("Walk").performClick()
            // Choosing "Go green" must be stored as the BATTERY_SAVER start choice, as asserted
            // below.
            rule.onNodeWithText("Go green").performClick()
            // Start is scrolled into view before the click, as it may lie below the 800 dp screen.
            rule.onNodeWithText("Start").performScrollTo().performClick()
            rule.waitForIdle()

            // The recording only begins once the test runs the service from the intent Start
            // recorded; "Stop & Save" then shows the recording screen.
            runService(shadowOf(app).nextStartedService)
            rule.waitFor("Stop & Save")
            val started = record(RecordingService.state.value.activityId!!)
            assertEquals(ActivityType.WALK, started.type)
            assertEquals(StartChoice.BATTERY_SAVER, started.startChoice)
        }
    }

    @Test fun renameInTheSettingsSheetWhileRecording() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        ActivityScenario.launch(MainActivity::class.java).use {
            RecordingService.start(app, ActivityType.HIKE, "Hike", StartChoice.AUTO, false)
            runService(shadowOf(app).nextStartedService)
            rule.waitFor("Stop & Save")
            val id = RecordingService.state.value.activityId!!

            rule.onNodeWithText("Settings").performClick()
            rule.waitFor("Recording Settings")
            // onNode needs exactly one node with a set-text action, so the sheet's single editable
            // field takes the new name.
            rule.onNode(hasSetTextAction()).performTextReplacement("Ridge loop")
            rule.onNodeWithText("Done").performClick()
            // The new name must reach the stored record, not only the screen, before it is looked
            // for in the UI.
            rule.waitUntil(10_000) { record(id).name == "Ridge loop" }
            rule.waitFor("Ridge loop")
        }
    }

    @Test fun backToStartShowsTheTrailThenTheArrow() {
        // seedWalk lays down ten fixes 0.002° apart going north from 48.0, so fix 5, the sixth,
        // lies at 48.010.
        seedWalk()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.openDetail()
            rule.onNodeWithText("Edit \u25BE").performClick()
            rule.onNodeWithText("Back to start\u2026").performClick()
            rule.waitFor("Back to start")

            // Standing at the sixth fix, about 1.1 km from the start.
            val here = 48.0 + 5 * 0.002
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = here; longitude = 11.0; accuracy = 5f
                // Wall-clock and elapsed-realtime stamps are set to the present, so the fix
                // carries current times.
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            var map: MapLibreMap? = null
            // The map comes from the MapView in the activity's view tree; getMapAsync hands it
            // over once the main looper is idled.
            scenario.onActivity { a -> mapView(a.window.decorView)!!.getMapAsync { map = it } }
            shadowOf(Looper.getMainLooper()).idle()
            // The trail splits at the nearest fix: the way back to the start, then the part beyond it.
            rule.waitUntil(10_000) { map!!.polylines.size == 2 }
            // The first line runs from the start to the current position, and the second begins at
            // that same position.
            assertEquals(LatLng(48.0, 11.0), map!!.polylines[0].points.first())
            assertEquals(LatLng(here, 11.0), map!!.polylines[0].points.last())
            assertEquals(LatLng(here, 11.0), map!!.polylines[1].points.first())

            // Switching to the arrow view must show the distance and a "to start" label.
            rule.onNodeWithText("Arrow").performClick()
            rule.waitFor("1.1 km")
            rule.waitFor("to start")
        }
    }

    @Test fun interruptedRecordingDialogSavesAndStops() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        runBlocking {
            // An unfinished record with one sample a minute after its start, T0.
            app.repository.create(ActivityRecord("open", ActivityType.WALK, "Open walk", T0, null,
                StartChoice.BALANCED, SamplingProfile.BALANCED, null, null, false, 0))
            app.repository.appendSample("open", Sample(T0 + 60_000L, 48.0, 11.0, 100.0, null, null, 5.0, 1.0, false, 0))
        }
        // The process starts after a force stop, so the app voids the marker and must ask.
        RecordingPrefs(app).markActive("open")
        val start = ApplicationStartInfoBuilder.newBuilder().build().apply { setForceStopped(true) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).addHistoricalProcessStartReason(start)
        // The marker is set and a force-stopped process start is recorded before onCreate runs
        // again, so the marker is voided and the app must ask.
        app.onCreate()

        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitFor("Interrupted recording found")
            rule.onNodeWithText("Save & stop").performClick()
            // Save & stop must end the activity at its last sample's time, T0 + 60 s.
            rule.waitUntil(10_000) { record("open").endMs == T0 + 60_000L }
            // The dialog must close as well: no node with its title may remain.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Interrupted recording found")).fetchSemanticsNodes().isEmpty() }
            assertNull(RecordingPrefs(app).activeActivityId)
        }
    }

    /**
     * Searches the view tree depth first and returns the first MapView found, or null if there is
     * none.
     */
    private fun mapView(v: View): MapView? = when (v) {
        is MapView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { mapView(v.getChildAt(it)) }
        else -> null
    }
}
