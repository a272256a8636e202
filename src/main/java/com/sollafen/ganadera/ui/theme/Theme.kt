/*
 * The app's palette (the brown one that R.color names) and its Material 3 light theme. The
 * screens import the colours in two spellings; the Pascal-case ones are in Colors.kt.
 */
package com.sollafen.ganadera.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val brownPrimary = Color(0xFF8D5A2B)
val brownDark = Color(0xFF6D4320)
val brownDarker = Color(0xFF4A2C14)
val bgMain = Color(0xFFF5EFE6)
val bgCard = Color(0xFFFFFFFF)
val bgDarkElevated = Color(0xFF3B2A1E)
val dividerColor = Color(0xFFD7CCC0)
val textLight = Color(0xFF757575)
val white = Color(0xFFFFFFFF)
val statusGreen = Color(0xFF2E7D32)
val statusAmber = Color(0xFFE65100)
val statusRed = Color(0xFFC62828)
val statusBlue = Color(0xFF1565C0)
val statusGray = Color(0xFF616161)
val statusYellow = Color(0xFFFBC02D)
val statusYellowDark = Color(0xFF8D6E00)

private val PotreroColors = lightColorScheme(
    primary = brownPrimary,
    onPrimary = white,
    primaryContainer = dividerColor,
    onPrimaryContainer = brownDarker,
    secondary = brownDark,
    onSecondary = white,
    tertiary = statusGreen,
    background = bgMain,
    onBackground = brownDarker,
    surface = bgCard,
    onSurface = brownDarker,
    error = statusRed,
    onError = white
)

@Composable
fun PotreroTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = PotreroColors, content = content)
}
