/*
 * Keeps each dialog title and button label as one stored composable lambda, so callers can pass
 * the same instance every time.
 */
package altetra.andplay.eu.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static text content shared by the weather screen's dialogs and buttons.
internal object WeatherScreenSingletons {
  internal val weatherTitle: @Composable () -> Unit = {
    Text("Weather")
  }

  /**
   * The RowScope receiver fits the content slot of Material button composables, unlike the
   * receiverless title lambdas.
   */
  internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text("Done")
  }

  internal val refreshLabel: @Composable RowScope.() -> Unit = {
    Text("Refresh")
  }

  internal val okLabel: @Composable RowScope.() -> Unit = {
    Text("OK")
  }

  internal val badWeatherTitle: @Composable () -> Unit = {
    Text("Bad weather ahead")
  }
}
