package altetra.andplay.eu.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static composable content (titles, button labels, hints) shared by the offline regions screen.
object OfflineRegionsScreenSingletons {
    /**
     * The RowScope receiver lets this label fill slots that lay out their content in a Row, such
     * as Material3 button content.
     */
    internal val `lambda$1160352917`: @Composable RowScope.() -> Unit = {
        Text("Add")
    }

    internal val `lambda$1505662371`: @Composable () -> Unit = {
        Text("Offline Maps")
    }

    internal val `lambda$1533710084`: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    /**
     * The Delete label takes the theme's error color so the destructive action stands out from the
     * other buttons.
     */
    internal val `lambda$_107773332`: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$368027204`: @Composable () -> Unit = {
        Text("Download Area")
    }

    internal val `lambda$_1709278013`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$2014527013`: @Composable () -> Unit = {
        Text("Name")
    }

    /**
     * This is example text shown as a hint for the name field.
     */
    internal val `lambda$_1834902972`: @Composable () -> Unit = {
        Text("e.g. Weekend hike area")
    }

    internal val `lambda$292722683`: @Composable RowScope.() -> Unit = {
        Text("Download")
    }
}
