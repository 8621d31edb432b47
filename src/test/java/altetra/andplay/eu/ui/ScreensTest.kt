/*
 * Tests the list, detail screen, track editor and stop dialog through MainActivity on a 400×800 dp
 * Robolectric screen. seedWalk stores one finished walk, "a1", and together with T0, waitFor and
 * openDetail it is shared with the other UI test classes in this package. Most tests seed that
 * walk, open its detail and act on it, then check the stored record through the repository. The
 * chart test also reads the marker of the MapLibre map found in the activity's view tree.
 */
package altetra.andplay.eu.ui

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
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
import altetra.andplay.eu.recording.RecordingService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import org.robolectric.annotation.Config

/**
 * A fixed start time in epoch milliseconds, so sample times and their formatted forms repeat from
 * run to run.
 */
internal const val T0 = 1_700_000_000_000L

/** A 10-minute walk of ten fixes, 0.002° apart (about 2 km in all), climbing 100 → 109 m; the last three drive. */
internal fun seedWalk(): ActivityRecord = runBlocking {
    val repository = ApplicationProvider.getApplicationContext<AlteTraApp>().repository
    val record = ActivityRecord("a1", ActivityType.WALK, "Morning walk", T0, null,
        StartChoice.AUTO, SamplingProfile.BALANCED, null, null, false, 0)
    repository.create(record)
    // Sample i is i minutes after T0, 0.002° further north and at 100 + i m; samples 7 to 9 carry
    // 10.0 in place of 1.0, the part the KDoc calls driving.
    for (i in 0..9) repository.appendSample("a1", Sample(T0 + i * 60_000L, 48.0 + i * 0.002, 11.0,
        100.0 + i, null, null, 5.0, if (i >= 7) 10.0 else 1.0, false, 0))
    // The end is set to the last sample's time, T0 + 9 min, and written back, so the walk counts
    // as finished; the returned copy carries that end.
    record.copy(endMs = T0 + 9 * 60_000L).also { repository.update(it) }
}

/**
 * Passes as soon as any node shows the exact text, waiting up to ten seconds; it does not require
 * a single match.
 */
internal fun ComposeTestRule.waitFor(text: String) =
    waitUntil(10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.openDetail() {
    // Opens the seeded walk from the list and waits until its detail screen shows.
    waitFor("Morning walk")
    onNodeWithText("Morning walk").performClick()
    waitFor("Statistics")
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class ScreensTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private val repository get() = ApplicationProvider.getApplicationContext<AlteTraApp>().repository

    @Test fun detailShowsStatsAndTheChartMovesTheSelection() {
        seedWalk()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.openDetail()
            rule.onNodeWithText("Distance").assertExists()
            // Nine gaps of 0.002° of about 222.4 m each come to about 2001.6 m, shown as "2.00
            // km".
            rule.onAllNodesWithText("2.00 km").onFirst().assertExists()

            // The chart's top-left label ("109 m", the highest point) sits above the plot.
            val rootWidth = rule.onRoot().fetchSemanticsNode().size.width
            fun tapChart(atEnd: Boolean) = rule.onAllNodesWithText("109 m").onFirst().performTouchInput {
                // The coordinates are relative to the "109 m" label node: the end tap lands 32 dp
                // plus 2 px short of the root's width, the start tap 1 px in, both 40 dp down.
                val x = if (atEnd) rootWidth - 32.dp.toPx() - 2f else 1f
                click(Offset(x, 40.dp.toPx()))
            }
            var map: MapLibreMap? = null
            scenario.onActivity { a -> mapView(a.window.decorView)!!.getMapAsync { map = it } }
            shadowOf(Looper.getMainLooper()).idle()
            fun marker() = map!!.markers.singleOrNull()?.position

            tapChart(atEnd = true)
            rule.waitForIdle()
            // The end tap must select the last fix, at 48.0 + 9 × 0.002 = 48.018, and the start
            // tap the first, at 48.0.
            assertEquals(LatLng(48.018, 11.0), marker())
            tapChart(atEnd = false)
            rule.waitForIdle()
            assertEquals(LatLng(48.0, 11.0), marker())
        }
    }

    @Test fun editorTrimSavedAndReopened() {
        seedWalk()
        // t7 is the time of sample 7, the first with the raised value, and the time Trim end must
        // store.
        val t7 = T0 + 7 * 60_000L
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.openDetail()
            openEditor()
            rule.onNodeWithText("Trim end").performClick()
            rule.onNodeWithText("Save").performClick()
            rule.waitFor("Statistics")
            assertEquals(t7, runBlocking { repository.observeActivity("a1").first()!!.trimEndMs })

            openEditor()
            // Reopening the editor must show the stored trim time and an enabled revert, so the
            // edit was kept.
            rule.onNodeWithText(formatTime(t7)).assertExists()
            rule.onNodeWithText("Revert all edits").performScrollTo().assertIsEnabled()
        }
    }

    @Test fun editorSplitGivesTwoActivities() {
        seedWalk()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.openDetail()
            openEditor()
            rule.onNodeWithText("Trim end").performClick()
            // After Trim end, the split offered at t7 is scrolled to and confirmed, and must leave
            // two finished activities.
            rule.onNodeWithText("Split at ${formatTime(T0 + 7 * 60_000L)}").performScrollTo().performClick()
            rule.onNodeWithText("Split").performClick()
            rule.waitFor("Statistics")
            assertEquals(2, runBlocking { repository.observeFinished().first() }.size)
        }
    }

    @Test fun stopAndSaveAsksThenStops() {
        val app = ApplicationProvider.getApplicationContext<AlteTraApp>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        ActivityScenario.launch(MainActivity::class.java).use {
            RecordingService.start(app, ActivityType.WALK, "Evening walk", StartChoice.AUTO, false)
            // The service is built from the recorded intent and destroyed by hand at the end,
            // since this class keeps no list of controllers.
            val service = Robolectric.buildService(RecordingService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
            rule.waitFor("Stop & Save")
            val id = RecordingService.state.value.activityId!!

            rule.onNodeWithText("Stop & Save").performClick()
            rule.waitFor("Stop recording?")
            // While the dialog is open two nodes read "Stop & Save"; the ancestor check picks the
            // dialog's.
            rule.onNode(hasText("Stop & Save") and hasAnyAncestor(isDialog())).performClick()
            // Stopped: back on the list, which shows the finished recording.
            rule.waitFor("Record")
            rule.waitFor("Evening walk")
            // The stop must clear the active id and store an end time for the activity.
            assertNull(RecordingService.state.value.activityId)
            assertNotNull(runBlocking { repository.observeActivity(id).first()!!.endMs })
            service.destroy()
        }
    }

    /**
     * Opens the track editor from the Edit menu and waits for its controls.
     */
    private fun openEditor() {
        rule.onNodeWithText("Edit \u25BE").performClick()
        rule.onNodeWithText("Edit track\u2026").performClick()
        rule.waitFor("Trim end")
    }

    /**
     * Searches the view tree depth first and returns the first MapView found, or null.
     */
    private fun mapView(v: View): MapView? = when (v) {
        is MapView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { mapView(v.getChildAt(it)) }
        else -> null
    }
}
