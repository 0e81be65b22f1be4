/*
 * Defines the app's brand colours, builds a light and a dark Material 3 colour scheme from them,
 * and wraps content in MaterialTheme with the scheme picked by the caller's flag.
 */
package cz.melvavio.orischat.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ---- ORIS paleta ----
val OrisNavy    = Color(0xFF122943)
/**
 * Each Color literal is a 0xAARRGGBB value, and the leading FF makes every palette colour fully
 * opaque.
 */
val OrisNavyDark = Color(0xFF0B1A2A)
val OrisBlue    = Color(0xFF6F92C5)
val OrisBlueDark = Color(0xFF466C9F)
val OrisCyan    = Color(0xFF63E6E2)
val OrisBackground = Color(0xFFF2F6FC)
val OrisSurface = Color(0xFFFFFFFF)

/**
 * Roles not named here keep the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = OrisBlueDark,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD8E6FA),
    onPrimaryContainer = OrisNavy,
    secondary = OrisCyan,
    onSecondary = OrisNavy,
    background = OrisBackground,
    onBackground = OrisNavy,
    surface = OrisSurface,
    onSurface = OrisNavy,
    surfaceVariant = Color(0xFFE5EDF8),
    onSurfaceVariant = Color(0xFF4A5A70),
    error = Color(0xFFB3261E)
)

/**
 * Unlike the light scheme, primaryContainer and error are not set here, so they take the
 * darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = OrisBlue,
    onPrimary = OrisNavyDark,
    secondary = OrisCyan,
    onSecondary = OrisNavyDark,
    background = Color(0xFF09121E),
    onBackground = Color(0xFFEAF2FF),
    surface = OrisNavy,
    onSurface = Color(0xFFEAF2FF),
    surfaceVariant = Color(0xFF1B395B),
    onSurfaceVariant = Color(0xFFC5D7EF)
)

@Composable
fun ORISchatTheme(darkTheme: Boolean = false, content: @Composable () -> Unit) {
    // The system dark-mode setting is not read here, so callers that omit darkTheme get the light
    // scheme.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content
    )
}
