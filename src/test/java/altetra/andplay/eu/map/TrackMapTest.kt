/*
 * Checks that TrackMap, shown inside MainActivity at 300 dp square, reports the vertex nearest a
 * tap or drag through onMarkerDrag. The two runs are numbered as one flattened sequence, so the
 * index a gesture yields depends on the order of the runs as well as on their positions.
 */
package altetra.andplay.eu.map

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import altetra.andplay.eu.MainActivity
import altetra.andplay.eu.core.LatLon
import altetra.andplay.eu.host.HostRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackMapTest {
    /**
     * Order 0 makes HostRule the outer rule, so it is in place before the compose rule starts and
     * is torn down after it.
     */
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test fun tapAndDragPickTheNearestVertexOfTheFlattenedRuns() {
        // Two runs with a gap between them: south-west to south-east, then north-west to north-east.
        val runs = listOf(
            listOf(LatLon(48.0, 11.0), LatLon(48.0, 11.03)),
            listOf(LatLon(48.02, 11.0), LatLon(48.02, 11.03)),
        )
        // Holds only the most recent index passed to onMarkerDrag.
        var picked: Int? = null
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity {
                it.setContent {
                    TrackMap(runs, modifier = Modifier.size(300.dp).testTag("map"), onMarkerDrag = { i -> picked = i })
                }
            }
            rule.waitForIdle()
            rule.onNodeWithTag("map").performTouchInput { down(topLeft); up() }
            rule.waitForIdle()
            // Flattened in order, indexes 0 and 1 are the southern run and 2 and 3 the northern,
            // so a tap at the top-left corner lands nearest the north-west point, index 2.
            assertEquals(2, picked)
            rule.onNodeWithTag("map").performTouchInput { down(bottomRight); moveTo(topRight); up() }
            rule.waitForIdle()
            // The drag starts near the south-east point and ends at the top-right, so the last
            // index reported is the north-east point, 3.
            assertEquals(3, picked)
        }
    }
}
