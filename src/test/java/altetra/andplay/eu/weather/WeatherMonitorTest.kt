/*
 * Robolectric tests that drive WeatherMonitor only through its injected clock, forecast fetcher,
 * settings, location and alert callback. The first test fetches over real HTTP from
 * LocalForecastServer; the others hand the monitor fixed hour lists and move time with the
 * coroutine test scheduler, so nowMs is start plus virtual time. Together they check that a failed
 * refresh keeps the last good forecasts, that a bad hour alerts once with a notification and a
 * tone, and that a new position or new settings are taken up on a later pass.
 */
package altetra.andplay.eu.weather

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import altetra.andplay.eu.core.LatLon
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class WeatherMonitorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = LocalForecastServer()
    /**
     * Epoch milliseconds that the virtual clock starts from, so the offsets of at() line up with
     * nowMs in the runTest cases.
     */
    private val start = 1_700_000_000_000L
    private val hour = 3_600_000L

    /**
     * Forecast hour h after start with weather code code, all else fixed; e.g. at(2, 95) lies at
     * start + 2 × 3_600_000 = start + 7_200_000 ms.
     */
    private fun at(h: Int, code: Int) = HourlyForecast(start + h * hour, 15.0, 10, 0.0, 5.0, code)

    /**
     * WeatherService.baseUrl is shared static state, so each test points it at its own server,
     * which listens on a fresh port.
     */
    @Before fun pointAtStandIn() { WeatherService.baseUrl = server.baseUrl }

    @After fun stopStandIn() = server.close()

    @Test fun refreshFillsForecastsAndKeepsThemOnServerError() = runBlocking {
        var where: LatLon? = null
        val monitor = WeatherMonitor(
            nowMs = System::currentTimeMillis,
            fetchForecast = WeatherService::fetch,
            settings = { WeatherSettings() },
            lastLocation = { where },
            onAlert = {},
        )
        // lastLocation still gives null here, so this refresh can only record an error.
        monitor.refreshNow()
        assertNotNull(monitor.state.value.lastError)

        where = LatLon(47.37, 8.54)
        monitor.refreshNow()
        val filled = monitor.state.value
        // The server sends whole days, at least 24 hours, so the count of twelve is cut on the
        // app's side of the request.
        assertEquals(12, filled.forecasts.size)
        assertNotNull(filled.lastUpdated)
        assertNull(filled.lastError)

        // Out of range: the service answers 400.
        where = LatLon(95.0, 8.54)
        monitor.refreshNow()
        assertEquals(filled.forecasts, monitor.state.value.forecasts)
        assertEquals(filled.lastUpdated, monitor.state.value.lastUpdated)
        assertNotNull(monitor.state.value.lastError)
    }

    @Test fun badHourInsideHorizonAlertsOnceUntilDismissed() = runTest {
        val storm = at(2, 95)
        val alerts = mutableListOf<HourlyForecast>()
        // Code 95 appears at hours 2 and 3, yet only the hour-2 entry may reach onAlert on the
        // first pass.
        val monitor = WeatherMonitor(
            nowMs = { start + currentTime },
            fetchForecast = { _, _, _ -> listOf(at(0, 1), at(1, 3), storm, at(3, 95)) },
            settings = { WeatherSettings(enabled = true, alertHorizonHours = 3) },
            lastLocation = { LatLon(47.0, 8.0) },
            onAlert = { alerts += it; AlertPlayer.alert(context, backgroundScope, it) },
        )
        monitor.startMonitoring(backgroundScope)
        // runCurrent runs the first pass at virtual time zero without moving the clock, so no
        // repeat pass has run yet.
        runCurrent()
        assertTrue(monitor.state.value.monitoring)
        assertEquals(listOf(storm), alerts)
        assertEquals(storm, monitor.state.value.badWeatherAlert)
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Bad weather ahead", posted.extras.getString(Notification.EXTRA_TITLE))
        // The notification and the tone come from the AlertPlayer.alert call inside onAlert, so
        // each is counted exactly once.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)

        monitor.dismissAlert()
        assertNull(monitor.state.value.badWeatherAlert)
        advanceTimeBy(31 * 60_000L) // the next check finds the same hour
        assertEquals(1, alerts.size)
        assertNull(monitor.state.value.badWeatherAlert)

        monitor.stopMonitoring()
        assertFalse(monitor.state.value.monitoring)
    }

    @Test fun firstCheckRunsOnceAPositionIsKnown() = runTest {
        val storm = at(1, 95)
        var where: LatLon? = null
        val monitor = WeatherMonitor(
            nowMs = { start + currentTime },
            fetchForecast = { _, _, _ -> listOf(at(0, 1), storm) },
            settings = { WeatherSettings(enabled = true) },
            lastLocation = { where },
            onAlert = {},
        )
        monitor.startMonitoring(backgroundScope)
        runCurrent()
        assertEquals("No position yet", monitor.state.value.lastError)

        where = LatLon(46.6863, 7.8632)
        // Five virtual seconds is enough, so after a pass without a position the monitor tries
        // again far sooner than the 31 minutes the other tests wait.
        advanceTimeBy(5_000L) // far less than the check interval
        assertEquals(storm, monitor.state.value.badWeatherAlert)
        monitor.stopMonitoring()
    }

    @Test fun badHourBeyondHorizonWaitsForTheHorizon() = runTest {
        var settings = WeatherSettings(enabled = false, alertHorizonHours = 3)
        val storm = at(5, 95)
        val monitor = WeatherMonitor(
            nowMs = { start + currentTime },
            fetchForecast = { _, _, _ -> listOf(at(0, 1), storm) },
            settings = { settings },
            lastLocation = { LatLon(47.0, 8.0) },
            onAlert = {},
        )
        monitor.startMonitoring(backgroundScope)
        // With enabled false, startMonitoring leaves monitoring off, so the second call below is
        // the one that starts the loop.
        assertFalse(monitor.state.value.monitoring)

        settings = settings.copy(enabled = true)
        monitor.startMonitoring(backgroundScope)
        runCurrent()
        // The bad hour is 5 hours ahead, beyond the 3-hour horizon, so the first pass stays quiet.
        assertNull(monitor.state.value.badWeatherAlert)

        // Settings are read again on each pass.
        settings = settings.copy(alertHorizonHours = 6)
        advanceTimeBy(31 * 60_000L)
        assertEquals(storm, monitor.state.value.badWeatherAlert)
        monitor.stopMonitoring()
    }
}
