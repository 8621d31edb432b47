// Host setup for Robolectric runs (tests and the start): installs the stand-ins that the host lacks
// before the app's activity starts. The Health Connect stand-in is a shadow listed in
// robolectric.properties, so every run has it.
package altetra.andplay.eu.host

import altetra.andplay.eu.weather.LocalForecastServer
import altetra.andplay.eu.weather.WeatherService
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

class HostRule : ExternalResource() {
    private var forecast: LocalForecastServer? = null

    override fun before() {
        installAndroidKeyStore()
        // The native runtime looks up its JNI classes at the first decode from a file and aborts when threads race to it.
        val png = File.createTempFile("first-decode", ".png")
        png.outputStream().use { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        png.inputStream().use { BitmapFactory.decodeFileDescriptor(it.fd) }
        png.delete()
        installMediaStore(RuntimeEnvironment.getApplication(), File(System.getProperty("photos.dir", "target/photos")))
        forecast = LocalForecastServer().also { WeatherService.baseUrl = it.baseUrl }
    }

    override fun after() {
        forecast?.close()
    }
}
