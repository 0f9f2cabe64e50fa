package net.selvaro.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** A mid green that keeps enough contrast on both light and dark surfaces. */
val selvaroSuccess: Color = Color(0xFF2E9D57)

private val LightColors = lightColorScheme(
    primary = Color(0xFF4F46E5),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE0E0FF),
    onPrimaryContainer = Color(0xFF14105E),
    secondary = Color(0xFF0E7C86),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFCDEFF2),
    onSecondaryContainer = Color(0xFF002225),
    tertiary = Color(0xFFB4458F),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFD8EE),
    onTertiaryContainer = Color(0xFF3B0030),
    background = Color(0xFFF7F7FC),
    onBackground = Color(0xFF1A1B22),
    surface = Color(0xFFF7F7FC),
    onSurface = Color(0xFF1A1B22),
    surfaceVariant = Color(0xFFE3E1EE),
    onSurfaceVariant = Color(0xFF46464F),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFFBFC2FF),
    onPrimary = Color(0xFF1F1A8F),
    primaryContainer = Color(0xFF3730A3),
    onPrimaryContainer = Color(0xFFE0E0FF),
    secondary = Color(0xFF7FD4DD),
    onSecondary = Color(0xFF00363B),
    secondaryContainer = Color(0xFF004F56),
    onSecondaryContainer = Color(0xFFCDEFF2),
    tertiary = Color(0xFFFFAEDD),
    onTertiary = Color(0xFF5E1150),
    tertiaryContainer = Color(0xFF7A2A68),
    onTertiaryContainer = Color(0xFFFFD8EE),
    background = Color(0xFF121318),
    onBackground = Color(0xFFE4E1EA),
    surface = Color(0xFF121318),
    onSurface = Color(0xFFE4E1EA),
    surfaceVariant = Color(0xFF46464F),
    onSurfaceVariant = Color(0xFFC7C5D0),
)

@Composable
fun SelvaroTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors, content = content)
}
