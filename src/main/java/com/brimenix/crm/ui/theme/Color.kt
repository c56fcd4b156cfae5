/*
 * Fully opaque ARGB brand colors, used by the light color scheme in the theme file.
 */
package com.brimenix.crm.ui.theme

import androidx.compose.ui.graphics.Color

val BrandNavy = Color(0xFF152953)
val BrandNavyDark = Color(0xFF0C1B3A)
val BrandBlue = Color(0xFF2F5FA8)
val BrandContainer = Color(0xFFE4E9F3)
val BrandBackground = Color(0xFFF5F7FA)
val BrandSurface = Color(0xFFFFFFFF)
val BrandText = Color(0xFF172033)
val BrandMuted = Color(0xFF3F4A5F)
val BrandHint = Color(0xFF59647A)
