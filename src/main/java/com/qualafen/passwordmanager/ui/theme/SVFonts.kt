package com.qualafen.passwordmanager.ui.theme

import androidx.compose.ui.text.font.FontFamily

/**
 * Font pairing for SVault:
 *   UI (body)
 *   Display (headings / brand)
 *   Mono
 */
data class SVFonts(
    val ui: FontFamily,
    val display: FontFamily,
    val mono: FontFamily,
)
