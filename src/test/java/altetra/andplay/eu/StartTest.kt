/*
 * Seeds the repository with one finished walk of two fixes, then launches MainActivity and checks
 * that the activity list shows the walk's name, its distance and its duration.
 */
package altetra.andplay.eu

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import altetra.andplay.eu.core.ActivityType
import altetra.andplay.eu.core.SamplingProfile
import altetra.andplay.eu.core.Sample
import altetra.andplay.eu.core.StartChoice
import altetra.andplay.eu.data.ActivityRecord
import altetra.andplay.eu.host.HostRule
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val host = HostRule()
    /**
     * An empty compose rule launches nothing itself, so the data can be written before the
     * scenario below starts MainActivity.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test fun listShowsAFinishedActivity() {
        val repository = ApplicationProvider.getApplicationContext<AlteTraApp>().repository
        runBlocking {
            val record = ActivityRecord("a1", ActivityType.WALK, "Morning walk", 1_000L, null,
                StartChoice.AUTO, SamplingProfile.BALANCED, null, null, false, 0)
            repository.create(record)
            // Two fixes 0.01° of latitude apart, about 1.1 km.
            for ((i, lat) in listOf(48.0, 48.01).withIndex()) repository.appendSample("a1",
                Sample(1_000L + i * 600_000L, lat, 11.0, null, null, null, 5.0, 1.0, false, 0))
            // The walk only gets an end time here, after its samples are stored; that end time is
            // what makes it a finished activity that the list shows.
            repository.update(record.copy(endMs = 601_000L))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Morning walk")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasText("1.1 km")).assertExists()
            // The record runs from 1,000 ms to 601,000 ms, which is 600,000 ms or ten minutes,
            // shown as 10m.
            rule.onNode(hasText("10m")).assertExists()
        }
    }
}
