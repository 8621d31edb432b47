/*
 * Supplies the plain "Close" text used as a button label inside a row.
 */
package altetra.andplay.eu.health

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.TextButtonCloseLabel() {
    Text("Close")
}
