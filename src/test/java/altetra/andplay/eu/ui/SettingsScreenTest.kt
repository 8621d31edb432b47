/*
 * Checks the settings screen reached from MainActivity: the permission rows, FTP settings that
 * bring an upload option into the export sheet, a weather alert switch that persists, and the
 * entry to offline regions. openSettings taps "Settings" and waits for the "Weather alerts" text,
 * which the tests also use to confirm a return to settings. Seeding and waiting come from the
 * shared seedWalk, waitFor and openDetail helpers.
 */
package altetra.andplay.eu.ui

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import altetra.andplay.eu.AlteTraApp
import altetra.andplay.eu.MainActivity
import altetra.andplay.eu.host.HostRule
import altetra.andplay.eu.weather.WeatherSettings
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class SettingsScreenTest {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    /**
     * Waits for the Settings entry before tapping it, then for the settings screen's "Weather
     * alerts" text.
     */
    private fun openSettings() {
        rule.waitFor("Settings")
        rule.onNodeWithText("Settings").performClick()
        rule.waitFor("Weather alerts")
    }

    @Test fun permissionRowsShow() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            rule.waitFor("Location")
            rule.onNodeWithText("Notifications").assertExists()
        }
    }

    @Test fun savedFtpSettingsBringTheUploadButton() {
        seedWalk()
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            // Each field is scrolled into view before typing, as the FTP form may sit below the
            // screen.
            rule.onNodeWithText("Host").performScrollTo().performTextInput("127.0.0.1")
            rule.onNodeWithText("Username").performScrollTo().performTextInput("me")
            rule.onNodeWithText("Password").performScrollTo().performTextInput("secret")
            rule.onNodeWithText("Save FTP settings").performScrollTo().performClick()
            // Back leaves settings, so the seeded walk's detail can be opened from the list.
            rule.onNodeWithText("\u2039 Back").performClick()

            rule.openDetail()
            rule.onNodeWithText("Edit \u25BE").performClick()
            rule.onNodeWithText("Export track bundle\u2026").performClick()
            // With FTP settings saved, the export sheet must offer an upload.
            rule.waitFor("Upload to FTP")
        }
    }

    @Test fun weatherAlertsOnPersists() {
        val app = ApplicationProvider.getApplicationContext<AlteTraApp>()
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            // The switch reads "Weather Alerts", which differs in case from the text openSettings
            // waits for; one tap must store enabled at once.
            rule.onNodeWithText("Weather Alerts").performClick()
            assertTrue(WeatherSettings.load(app).enabled)
            rule.onNodeWithText("\u2039 Back").performClick()
            // Leaving and reopening settings must still show the switch on.
            openSettings()
            rule.onNodeWithText("Weather Alerts").assertIsOn()
        }
    }

    @Test fun offlineMapsEntryOpensItsScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openSettings()
            rule.onNodeWithText("Offline regions").performScrollTo().performClick()
            rule.waitFor("Add area")
            // Back from the offline regions screen must land on settings again.
            rule.onNodeWithText("Back").performClick()
            rule.waitFor("Weather alerts")
        }
    }
}
