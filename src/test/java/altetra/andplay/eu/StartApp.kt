/*
 * Runs the app once under Robolectric with native graphics on a 400×800 dp screen at mdpi, where
 * one dp is one pixel. It waits for the empty activity list, draws the window's decor view into a
 * bitmap and writes that as a PNG.
 */
package altetra.andplay.eu

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import altetra.andplay.eu.host.HostRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: runs the app in Robolectric and writes a PNG of its first screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class StartApp {
    @get:Rule(order = 0) val host = HostRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // Waiting for the empty-list text ensures the first screen has composed before it is
        // drawn; the wait fails after 10 s.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("No activities yet")).fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(image)) }
        // The start.png system property chooses the output path; without it the file goes to
        // target/start.png under the working directory.
        val out = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        out.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("alteTra first screen: $out")
    }
}
