/*
 * Starts MainActivity under Robolectric, grants fine location and injects a GPS fix at 46.0, 7.5,
 * then taps Record and the 12-hour weather button and waits for the hourly list. The expected
 * texts come from a direct WeatherService.fetch against the same LocalForecastServer, so the test
 * and the screen read the same computed numbers.
 */
package altetra.andplay.eu.weather

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import altetra.andplay.eu.MainActivity
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeatherScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = LocalForecastServer()

    @After fun stopStandIn() = server.close()

    @Test fun checkWeatherFromStartScreenShowsTheHourlyRows() {
        WeatherService.baseUrl = server.baseUrl
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 46.0; longitude = 7.5
                // A Location built this way carries zero for both its wall time and boot time, so
                // the fix is stamped with the current clocks.
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        // The second hour is on screen even if the hour turns over before the screen fetches.
        val row = runBlocking { WeatherService.fetch(46.0, 7.5, 12) }[1]

        rule.onNodeWithText("Record").performClick()
        rule.onNodeWithText("Check weather (next 12h)").performScrollTo().performClick()

        // Counts matching nodes without asserting, so waitUntil can poll it for up to 10 000 ms
        // before the row checks run.
        fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
        rule.waitUntil(10_000) { shown("Next 12 hours") }
        // The texts are rounded as the screen shows them; e.g. a wind of 14.6 km/h gives "💨15
        // km/h".
        assertTrue(shown("💨${row.windKmh.roundToInt()} km/h"))
        assertTrue(shown("💧${row.precipitationProbability}%"))
        assertTrue(shown("${row.temperatureC.roundToInt()}°"))
    }
}
