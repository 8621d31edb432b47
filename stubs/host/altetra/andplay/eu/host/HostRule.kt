// Host setup for Robolectric runs (tests and the start): installs the stand-ins that the host lacks
// before the app's activity starts. The Health Connect stand-in is a shadow listed in
// robolectric.properties, so every run has it.
package altetra.andplay.eu.host

import altetra.andplay.eu.weather.LocalForecastServer
import altetra.andplay.eu.weather.WeatherService
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

class HostRule : ExternalResource() {
    private var forecast: LocalForecastServer? = null

    override fun before() {
        installAndroidKeyStore()
        installMediaStore(RuntimeEnvironment.getApplication(), File(System.getProperty("photos.dir", "target/photos")))
        forecast = LocalForecastServer().also { WeatherService.baseUrl = it.baseUrl }
    }

    override fun after() {
        forecast?.close()
    }
}
