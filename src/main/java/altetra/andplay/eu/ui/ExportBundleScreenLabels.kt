/*
 * Supplies fixed English labels as composable lambdas, stored once as top-level values so screens
 * can pass them straight into Compose content slots.
 */
package altetra.andplay.eu.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * With no receiver, this fits plain slots such as a dialog title or body.
 */
val exportActivityText: @Composable () -> Unit = @Composable {
    Text("Export Activity")
}

/**
 * The RowScope receiver matches the content parameter of Material3 buttons, so these lambdas can
 * be passed there directly.
 */
val textButtonCancel: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Cancel")
}

val textButtonExport: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Export")
}

val outlinedButtonOpenSettings: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Open Settings")
}

val outlinedButtonChooseMorePhotos: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Choose more photos")
}

/**
 * Shows the same text as textButtonCancel but is a separate value.
 */
val skippedDialogCancelButton: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Cancel")
}

val buttonShareToFtp: @Composable (RowScope.() -> Unit) = @Composable {
    Text("Share to FTP")
}

val textButtonOk: @Composable (RowScope.() -> Unit) = @Composable {
    Text("OK")
}

val skippedDialogOkButton: @Composable (RowScope.() -> Unit) = @Composable {
    Text("OK")
}

val skippedPhotosText: @Composable (() -> Unit) = @Composable {
    Text("Some photos were skipped")
}
