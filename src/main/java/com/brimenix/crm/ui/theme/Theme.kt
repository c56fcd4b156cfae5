/*
 * Maps the brand palette onto a Material 3 light color scheme, and wraps the app's content in
 * MaterialTheme with that scheme and CrmTypography. surfaceVariant and outlineVariant are set as
 * literal colors, not taken from the palette.
 */
package com.brimenix.crm.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 应用仅使用浅色配色。 */
private val CrmColors = lightColorScheme(
    primary = BrandNavy,
    onPrimary = Color.White,
    primaryContainer = BrandContainer,
    onPrimaryContainer = BrandNavyDark,
    secondary = BrandBlue,
    onSecondary = Color.White,
    tertiary = BrandBlue,
    onTertiary = Color.White,
    background = BrandBackground,
    onBackground = BrandText,
    surface = BrandSurface,
    onSurface = BrandText,
    surfaceVariant = Color(0xFFEDF0F5),
    onSurfaceVariant = BrandMuted,
    outline = BrandHint,
    outlineVariant = Color(0xFFDDE2EC),
)

@Composable
fun BrimenixTheme(content: @Composable () -> Unit) {
    // Descendants read these values through MaterialTheme.colorScheme and
    // MaterialTheme.typography, not through the brand constants directly.
    MaterialTheme(colorScheme = CrmColors, typography = CrmTypography, content = content)
}
