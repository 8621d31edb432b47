/*
 * Material3 theme whose light and dark schemes differ from the library defaults only in the
 * primary accent color.
 */
package altetra.andplay.eu

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val AccentLight = Color(0xFF007AFF)
private val AccentDark = Color(0xFF0A84FF)

/**
 * darkTheme follows the system setting unless a caller passes it, which forces one scheme whatever
 * the device setting.
 */
@Composable
fun AlteTraTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) darkColorScheme(primary = AccentDark)
        else lightColorScheme(primary = AccentLight),
        content = content,
    )
}
