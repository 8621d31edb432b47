/*
 * Shows one full-screen Compose page with a heading, fixed text about Health Connect and a single
 * button that closes the activity; it keeps no state and reads no data.
 */
package altetra.andplay.eu.health

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import altetra.andplay.eu.AlteTraTheme

/** Explains to the user how alteTra uses Health Connect. */
class HealthRationaleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The base call must come first, because ComponentActivity sets up its lifecycle and saved
        // state there before any content is attached.
        super.onCreate(savedInstanceState)
        setContent {
            AlteTraTheme {
                Surface(Modifier.fillMaxSize()) {
                    // The 24 dp padding insets the whole column, while spacedBy puts 16 dp only
                    // between neighbouring children.
                    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text("alteTra and Health Connect", style = MaterialTheme.typography.headlineSmall)
                        Text(
                            "alteTra only writes to Health Connect: when you turn on saving in Settings, or tap " +
                                "Save to Health on an activity, it saves the activity as an exercise session with " +
                                "its distance. It never reads your health data. Nothing leaves your phone through " +
                                "alteTra; Samsung Health shows the workouts once it syncs with Health Connect.",
                        )
                        // Passing finish as a function reference means a tap ends this activity
                        // directly, with no result set.
                        TextButton(onClick = ::finish) { Text("App") }
                    }
                }
            }
        }
    }
}
