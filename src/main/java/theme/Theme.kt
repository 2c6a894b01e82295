/*
 * Chooses a Material 3 color scheme from the system dark-mode setting and wraps the given content
 * in it. Only primary and primaryContainer are overridden, so every other color role keeps the
 * Material default for light or dark. A theme change recomposes the content with the other scheme.
 */
package theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Accent of highlight cards such as What's New. */
val HighlightColor = Color(0xFFFF6B00)

/** The app's one Material theme, for the launch screens and the drawing screen. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) {
            darkColorScheme(primary = Color(0xFFFF8A3D), primaryContainer = Color(0xFF5A2A00))
        } else {
            lightColorScheme(primary = Color(0xFFE65100), primaryContainer = Color(0xFFFFDBC8))
        },
        content = content
    )
}
