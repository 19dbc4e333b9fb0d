package se.dradatec.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

// Varumärkesfärger: rosa accent mot djup mörk yta. TV-first — högkontrast.
val Pink = Color(0xFFFF3B7F)
val PinkDim = Color(0xFFB02A59)
val Bg = Color(0xFF0B0B0E)
val Surface = Color(0xFF16161C)
val SurfaceVariant = Color(0xFF22222B)
val OnSurface = Color(0xFFEDEDF2)
val OnSurfaceDim = Color(0xFF9B9BA6)
val Error = Color(0xFFFF5A5A)
/**
 * Pure white gives the highest contrast against the near-black Bg.
 */
val FocusRing = Color(0xFFFFFFFF)

/**
 * Only these roles are set; the rest, such as tertiary or outline, keep the darkColorScheme
 * defaults.
 */
private val Play4TvScheme = darkColorScheme(
    primary = Pink,
    onPrimary = Color.White,
    secondary = Color(0xFF7FD1C1),
    background = Bg,
    onBackground = OnSurface,
    surface = Surface,
    onSurface = OnSurface,
    surfaceVariant = SurfaceVariant,
    onSurfaceVariant = OnSurfaceDim,
    error = Error,
)

/**
 * Fyllnadsfärg på ett fokuserat kort — ljusnar basfärgen något mot vitt.
 */
fun focusedFill(base: Color): Color =
    lerp(base, Color.White, 0.12f)

@Composable
fun Play4TvTheme(content: @Composable () -> Unit) {
    // Vi kör mörkt oavsett systemtema.
    // The scheme is always this dark one, so a light system setting never changes these colours.
    MaterialTheme(
        colorScheme = Play4TvScheme,
        content = content,
    )
}
