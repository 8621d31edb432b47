/*
 * Drives RecordingService under Robolectric through a full recording, a low battery prompt, lost
 * GPS, recovery after a restart and the restart watchdog. Each test captures the intent
 * RecordingService.start hands to Android and builds the service from it with a ServiceController,
 * kept so the @After step destroys it. The service publishes its progress through static state
 * flows, which the tests poll with until while the service's other threads work. Results are read
 * from posted notifications, the app's repository and RecordingPrefs.
 */
package altetra.andplay.eu.recording

import android.Manifest
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import altetra.andplay.eu.AlteTraApp
import altetra.andplay.eu.core.ActivityType
import altetra.andplay.eu.core.SamplingProfile
import altetra.andplay.eu.core.StartChoice
import altetra.andplay.eu.data.ActivityRecord
import altetra.andplay.eu.ui.checkRecovery
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivityManager.ApplicationStartInfoBuilder

/** Runs the main looper until [done], while work goes on on other threads. */
internal fun until(done: () -> Boolean) {
    // The deadline is wall-clock time ten seconds from the call; a condition that never holds
    // fails with "timed out" instead of hanging.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Pumping the main looper runs what other threads have posted to it, so state published
        // there becomes visible.
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep gives background threads time to progress between checks.
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class RecordingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<AlteTraApp>()
    /**
     * Shadow of the system LocationManager, used to switch providers and feed fixes.
     */
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Every controller built through run lands here, so destroy can tear each one down after the
     * test.
     */
    private val services = mutableListOf<ServiceController<RecordingService>>()

    @Before fun grantLocation() {
        // Fine location is granted and both the location setting and the GPS provider are switched
        // on before each test, so the service's location requests have a source.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After fun destroy() = services.forEach { it.destroy() }

    /** The intent `RecordingService.start` hands to Android. */
    private fun startIntent(choice: StartChoice = StartChoice.BALANCED): Intent {
        // The helper only asks Android to start the service; Robolectric records that intent
        // rather than creating the service, and nextStartedService takes it.
        RecordingService.start(app, ActivityType.HIKE, "Test hike", choice, false)
        return shadowOf(app).nextStartedService
    }

    private fun run(intent: Intent) =
        Robolectric.buildService(RecordingService::class.java, intent).also { services += it }

    private fun startRecording(): String {
        // Calling create and then startCommand mirrors how the system runs a started service; the
        // activity id appears later, hence the wait.
        run(startIntent()).create().startCommand(0, 1)
        until { RecordingService.state.value.activityId != null }
        return RecordingService.state.value.activityId!!
    }

    private fun notification(channel: String, text: String): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull {
            // Matches on both the channel and the exact body text; null when no posted
            // notification has that pair.
            it.channelId == channel && it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == text
        }

    // Fixes 10 s and 0.001° of latitude (about 111.2 m) apart, at walking speed.
    private fun fix(i: Int) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 48.0 + i * 0.001
        longitude = 11.0
        time = 1_000_000L + i * 10_000L
        // On the elapsed-realtime clock the fixes are also 10 s apart, with fix 0 at 10 s rather
        // than at zero.
        elapsedRealtimeNanos = (i + 1) * 10_000_000_000L
        accuracy = 5f
        speed = 2f
    }

    /**
     * An activity with id "open" and no end time, so it counts as unfinished.
     */
    private fun unfinished() = ActivityRecord("open", ActivityType.WALK, "Open walk", 1_000L, null,
        StartChoice.BALANCED, SamplingProfile.BALANCED, null, null, false, 0)

    @Test fun startRecordStop() {
        val id = startRecording()
        assertEquals(id, RecordingPrefs(app).activeActivityId)
        repeat(3) { locations.simulateLocation(fix(it)) }

        until { RecordingService.state.value.track.size == 3 }
        // Three fixes leave two gaps of about 111.2 m, so the distance is about 222.4 m, checked
        // to within 0.5 m.
        assertEquals(222.4, RecordingService.state.value.distance, 0.5)
        assertEquals(3, runBlocking { app.repository.samples(id) }.size)
        until { notification("recording", "Profile: Balanced") != null }

        assertTrue(runBlocking { RecordingService.stop() })
        // Idling lets the stop finish before the service instance's own ongoing content is read
        // through its controller.
        shadowOf(Looper.getMainLooper()).idle()
        // The ongoing content doesn't go back to "Starting…", and no ongoing notification is left.
        assertEquals("Profile: Balanced", services.single().get().ongoing.text)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .none { it.flags and Notification.FLAG_ONGOING_EVENT != 0 })
        assertNotNull(runBlocking { app.repository.observeActivity(id).first() }!!.endMs)
        assertNull(RecordingPrefs(app).activeActivityId)
    }

    @Test fun lowBatteryPromptsAndKeepDismisses() {
        // Already on the battery saver, so no step-down notice takes the battery notice's place.
        val service = run(startIntent(StartChoice.BATTERY_SAVER)).create()
        // A level of 10 on a scale of 100 is 10%, which the prompt text must open with; the
        // broadcast goes out after create and before startCommand.
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100))
        shadowOf(Looper.getMainLooper()).idle()
        service.startCommand(0, 1)

        until { RecordingService.state.value.awaitingLowBatteryDecision }
        val text = RecordingService.lowBatteryText(RecordingService.state.value)
        assertTrue(text.startsWith("Battery is at 10%."))
        until { notification("recording-alerts", text) != null }
        // Keep.
        RecordingService.engine!!.dismissLowBatteryPrompt()
        until { !RecordingService.state.value.awaitingLowBatteryDecision }
    }

    @Test fun gpsOffBlocks() {
        startRecording()
        // Turning the GPS provider off mid-recording must set the blocked reason and post an alert
        // whose text is that reason.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        until { RecordingService.blocked.value == RecordingService.BLOCKED_GPS_OFF }
        until { notification("recording-alerts", RecordingService.BLOCKED_GPS_OFF) != null }
    }

    @Test fun recoveryAutoResumesAFreshMarkerAndPromptsAfterAForceStop() = runBlocking {
        app.repository.create(unfinished())
        RecordingPrefs(app).markActive("open")
        // With a fresh marker, checkRecovery returns no prompt and instead starts the service for
        // the marked activity, flagged as automatic.
        assertNull(checkRecovery(app, app.repository, false, null) {})
        val resume = shadowOf(app).nextStartedService
        assertEquals("open", resume.getStringExtra("activityId"))
        assertTrue(resume.getBooleanExtra("automatic", false))
        // Created so that the destroy after the test resets the process-wide running flag.
        run(resume).create()

        // The next process start follows a force stop: the app voids the marker, so it asks.
        val start = ApplicationStartInfoBuilder.newBuilder().build().apply { setForceStopped(true) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).addHistoricalProcessStartReason(start)
        app.onCreate()
        assertNull(RecordingPrefs(app).activeActivityId)
        assertEquals("open", checkRecovery(app, app.repository, false, null) {}?.id)
    }

    @Test fun watchdogRestartsTheServiceWhichResumesTheMarkedRecording() {
        runBlocking { app.repository.create(unfinished()) }
        RecordingPrefs(app).markActive("open")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Scheduling twice must still leave exactly one alarm, which the test fires directly.
        RestartWatchdog.schedule(app)
        RestartWatchdog.schedule(app)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()

        val restart = shadowOf(app).nextStartedService
        // The fired alarm starts the service with the same action as autoRestartIntent; running
        // that intent must resume the marked "open" activity.
        assertEquals(RecordingService.autoRestartIntent(app).action, restart.action)
        run(restart).create().startCommand(0, 1)
        until { RecordingService.state.value.activityId == "open" }

        // Cancelling must remove the alarm that was scheduled.
        RestartWatchdog.cancel(app)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
