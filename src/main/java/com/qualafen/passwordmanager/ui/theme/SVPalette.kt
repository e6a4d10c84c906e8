package com.qualafen.passwordmanager.ui.theme

import androidx.compose.ui.graphics.Color

/** Semantic surface colours, swapped between light & dark themes. */
data class SVPalette(
    val bg: Color,
    val panel: Color,
    val card: Color,
    val card2: Color,
    val border: Color,
    val border2: Color,
    val text: Color,
    val text2: Color,
    val text3: Color,
    val inputBg: Color,
)
