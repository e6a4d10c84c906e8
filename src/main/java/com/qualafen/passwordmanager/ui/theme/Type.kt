package com.qualafen.passwordmanager.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The device's own families; no font files ship with the app. */
val SVDefaultFonts = SVFonts(
    ui = FontFamily.SansSerif,
    display = FontFamily.SansSerif,
    mono = FontFamily.Monospace,
)

val LocalSVFonts = staticCompositionLocalOf { SVDefaultFonts }

val SVTypography = Typography(
    bodyLarge = TextStyle(fontFamily = SVDefaultFonts.ui, fontSize = 15.sp, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontFamily = SVDefaultFonts.ui, fontSize = 14.sp, lineHeight = 20.sp),
    titleLarge = TextStyle(fontFamily = SVDefaultFonts.display, fontWeight = FontWeight.SemiBold, fontSize = 22.sp),
    labelSmall = TextStyle(fontFamily = SVDefaultFonts.ui, fontWeight = FontWeight.Medium, fontSize = 11.sp),
)
