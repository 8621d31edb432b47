package altetra.andplay.eu.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static text content shared by the weather screen's dialogs and buttons.
internal object WeatherScreenSingletons {
  internal val `lambda$1252588533`: @Composable () -> Unit = {
    Text("Weather")
  }

  /**
   * The RowScope receiver matches a Material 3 button's content slot. Storing each lambda once
   * lets every recomposition reuse the same instance.
   */
  internal val `lambda$1604326230`: @Composable RowScope.() -> Unit = {
    Text("Done")
  }

  internal val `lambda$_320088345`: @Composable RowScope.() -> Unit = {
    Text("Refresh")
  }

  internal val `lambda$100072247`: @Composable RowScope.() -> Unit = {
    Text("OK")
  }

  internal val `lambda$1323087230`: @Composable () -> Unit = {
    Text("Bad weather ahead")
  }
}
