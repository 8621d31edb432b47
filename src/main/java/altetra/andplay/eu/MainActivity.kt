/*
 * Entry screen: it enables edge-to-edge drawing, starts the export cache sweep on the IO
 * dispatcher, then renders App inside AlteTraTheme with the repository owned by AlteTraApp.
 */
package altetra.andplay.eu

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import altetra.andplay.eu.export.ExportPaths
import altetra.andplay.eu.ui.App

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Drop stale export cache files, off the main thread.
        lifecycleScope.launch(Dispatchers.IO) { ExportPaths(cacheDir).sweepStale() }
        // Reuse the Application-scoped repository.
        val repository = (application as AlteTraApp).repository
        // Because the repository is a lazy Application property, a recreated activity reuses the
        // same instance instead of opening another database.
        setContent {
            AlteTraTheme {
                App(repository = repository)
            }
        }
    }
}
