/*
 * Defines one dark Material 3 color scheme and two loose accent colors. MoqiTheme applies that
 * scheme and wraps its content in a full-size Surface painted in the scheme's background, so
 * anything drawn inside starts on that background and defaults to onBackground for text and icons.
 */
package dev.elrovel.android

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

private val MoqiDark = darkColorScheme(
    primary = Color(0xFF6B62EA),
    onPrimary = Color.White,
    background = Color(0xFF0E1014),
    onBackground = Color(0xFFE8EDF5),
    surface = Color(0xFF0E1014),
    onSurface = Color(0xFFE8EDF5),
    surfaceVariant = Color(0xFF21242B),
    onSurfaceVariant = Color(0xFF9AA3B2),
    error = Color(0xFFD95454),
    outline = Color(0xFF3D404A),
)

/**
 * Kept outside the scheme; moqiSecondary is the same value as onSurfaceVariant.
 */
val moqiSecondary = Color(0xFF9AA3B2)
val moqiTertiary = Color(0xFF6B7280)

@Composable
fun MoqiTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = MoqiDark) {
        // Both colors are passed explicitly, so child text without its own color uses
        // onBackground.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MoqiDark.background,
            contentColor = MoqiDark.onBackground,
        ) {
            content()
        }
    }
}
