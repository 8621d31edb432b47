/*
 * Holds fixed Compose lambdas for the offline regions screen's text; those with a RowScope
 * receiver fit row-shaped slots such as Material3 button content, while the plain ones fit title,
 * label and placeholder slots.
 */
package altetra.andplay.eu.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static composable content (titles, button labels, hints) shared by the offline regions screen.
object OfflineRegionsScreenSingletons {
    /**
     * Each value is created once with the object, so callers pass the same lambda instance on
     * every recomposition.
     */
    internal val addLabel: @Composable RowScope.() -> Unit = {
        Text("Add")
    }

    internal val offlineMapsTitle: @Composable () -> Unit = {
        Text("Offline Maps")
    }

    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text("Back")
    }

    /**
     * The error color is read from the theme when the lambda composes, so it follows the active
     * color scheme.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    internal val downloadAreaTitle: @Composable () -> Unit = {
        Text("Download Area")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val nameLabel: @Composable () -> Unit = {
        Text("Name")
    }

    internal val namePlaceholder: @Composable () -> Unit = {
        Text("e.g. Weekend hike area")
    }

    internal val downloadLabel: @Composable RowScope.() -> Unit = {
        Text("Download")
    }
}
