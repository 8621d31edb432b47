/*
 * Runs RoomActivityRepository on a real database file opened before each test. It covers the life
 * of an activity: creating it, appending fixes, finishing it by setting endMs, saving trim and
 * exclusion edits, splitting it in two, and deleting it together with its samples and exclusions.
 * Each expected distance is a count of the fix helper's 111.2 m steps.
 */
package altetra.andplay.eu.data

import androidx.test.core.app.ApplicationProvider
import altetra.andplay.eu.core.ActivityType
import altetra.andplay.eu.core.Edits
import altetra.andplay.eu.core.Exclusion
import altetra.andplay.eu.core.Sample
import altetra.andplay.eu.core.SamplingProfile
import altetra.andplay.eu.core.StartChoice
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomActivityRepositoryTest {
    private lateinit var db: AppDatabase
    private lateinit var repo: ActivityRepository

    @Before fun open() {
        db = AppDatabase.open(ApplicationProvider.getApplicationContext(), "repository-test.db")
        repo = RoomActivityRepository(db)
    }

    /**
     * Closing after every test releases the file before the next test opens the same name again.
     */
    @After fun close() = db.close()

    private fun record(id: String, startMs: Long) = ActivityRecord(id, ActivityType.HIKE, "Hike $id", startMs,
        null, StartChoice.BALANCED, SamplingProfile.PRECISE, null, null, true, 1, batterySteppedDown = true)

    // One fix a minute, each 0.001° of latitude (about 111.2 m) north of the last.
    private fun fix(i: Int) = Sample(i * 60_000L, 48.0 + i * 0.001, 11.0, 500.0 + i, null, 1000.0, 5.0, 1.5, false, 0)

    /**
     * Creates the record at 0 ms, appends the given number of fixes one minute apart, and sets
     * endMs to the last fix's time, (fixes − 1) × 60,000 ms. It returns the stored record for the
     * equality checks.
     */
    private suspend fun finished(id: String, fixes: Int): ActivityRecord {
        repo.create(record(id, 0L))
        repeat(fixes) { repo.appendSample(id, fix(it)) }
        return record(id, 0L).copy(endMs = (fixes - 1) * 60_000L).also { repo.update(it) }
    }

    /**
     * The four fixes of "a" give three steps, 333.6 m over 180,000 ms. "b" never gets an endMs, so
     * observeFinished leaves it out and interrupted() returns it.
     */
    @Test fun createAppendFinishAndObserve() = runBlocking {
        val done = finished("a", 4)
        repo.create(record("b", 500_000L))
        repo.appendSample("b", fix(9))

        val list = repo.observeFinished().first()
        assertEquals(listOf("a"), list.map { it.id })
        assertEquals(333.6, list[0].distanceMeters, 0.5)
        assertEquals(180_000L, list[0].elapsedMs)
        assertEquals(done, repo.observeActivity("a").first())
        assertEquals((0 until 4).map(::fix), repo.samples("a"))
        assertEquals("b", repo.interrupted()?.id)
    }

    @Test fun saveEditsReadBackThenSplitDropsThem() = runBlocking {
        finished("a", 6)
        // The edits trim to 60–240 s and exclude the single fix at 120 s, leaving fixes at 60, 180
        // and 240 s.
        val edits = Edits(60_000L, 240_000L, listOf(Exclusion(120_000L, 120_000L)))
        repo.saveEdits("a", edits)
        assertEquals(edits, repo.edits(repo.observeActivity("a").first()!!))
        // Kept: 60 s alone, then 180–240 s: one step of 111 m.
        assertEquals(111.2, repo.observeFinished().first().single().distanceMeters, 0.5)

        // Split at the saved trim end: both parts lose their edits.
        val newId = repo.split("a", 240_000L)!!
        val first = repo.observeActivity("a").first()!!
        val second = repo.observeActivity(newId).first()!!
        assertEquals(Edits(), repo.edits(first))
        assertEquals(Edits(), repo.edits(second))
        assertEquals(240_000L, first.endMs)
        assertEquals("Hike a (2)", second.name)
        assertEquals(240_000L, second.startMs)
        assertEquals(listOf(0L, 60_000L, 120_000L, 180_000L), repo.samples("a").map { it.timestampMs })
        assertEquals(listOf(240_000L, 300_000L), repo.samples(newId).map { it.timestampMs })
        val byId = repo.observeFinished().first().associateBy { it.id }
        assertEquals(333.6, byId.getValue("a").distanceMeters, 0.5)
        assertEquals(111.2, byId.getValue(newId).distanceMeters, 0.5)
        // A split point that leaves one side empty changes nothing.
        assertNull(repo.split(newId, 400_000L))
    }

    /**
     * Deletion is checked only through the repository's own reads, which must all come back empty
     * or null.
     */
    @Test fun deleteCascadesToSamplesAndExclusions() = runBlocking {
        finished("a", 3)
        repo.saveEdits("a", Edits(exclusions = listOf(Exclusion(60_000L, 60_000L))))
        repo.delete("a")
        assertNull(repo.observeActivity("a").first())
        assertEquals(emptyList<Sample>(), repo.samples("a"))
        assertEquals(emptyList<Exclusion>(), repo.exclusions("a"))
    }
}
