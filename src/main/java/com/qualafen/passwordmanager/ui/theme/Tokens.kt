/*
 * Defines the colour design tokens: a violet brand scale, a cyan secondary pair, status colours, a
 * dark and a light SVPalette, and a violet gradient. Theme.kt reads these to build both Material
 * colour schemes and the palette locals, so changing a token here changes every place that
 * references it. The two palettes are near inversions; the dark background value reappears as the
 * light text colour.
 */
package com.qualafen.passwordmanager.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// ---------------------------------------------------------------------------
// SVault design tokens.
// ---------------------------------------------------------------------------

// Brand / primary scale
val SVViolet50 = Color(0xFFF5F3FF)
val SVViolet100 = Color(0xFFEDE9FE)
val SVViolet300 = Color(0xFFC4B5FD)
val SVViolet400 = Color(0xFFA78BFA)   // primary (light)
val SVViolet500 = Color(0xFF8B5CF6)
val SVViolet600 = Color(0xFF7C3AED)   // primary
val SVViolet700 = Color(0xFF6D28D9)
val SVCyan      = Color(0xFF22D3EE)   // secondary (dark)
val SVCyanDim   = Color(0xFF0891B2)   // secondary (light)

/**
 * SVDanger feeds the error role of both schemes plus the ErrorRed and AccentRed accessors.
 */
val SVSuccess   = Color(0xFF10B981)
val SVWarning   = Color(0xFFF59E0B)
val SVDanger    = Color(0xFFEF4444)
val SVInfo      = Color(0xFF3B82F6)

/**
 * Because SVPrimary is an alias, changing it moves the primary role in both schemes and the
 * Primary accessor together, while SVViolet600 itself stays unchanged.
 */
val SVPrimary       = SVViolet600
val SVPrimaryLight  = SVViolet400

// --- Dark surfaces ---
val SVDarkPalette = SVPalette(
    bg          = Color(0xFF0B0B12),
    panel       = Color(0xFF13131C),
    card        = Color(0xFF1C1C28),
    card2       = Color(0xFF232333),
    border      = Color(0xFF262633),
    border2     = Color(0xFF33334A),
    text        = Color(0xFFF4F4F7),
    text2       = Color(0xFFA8A8B8),
    text3       = Color(0xFF6F6F85),
    inputBg     = Color(0xFF13131C),
)

// --- Light surfaces ---
val SVLightPalette = SVPalette(
    bg          = Color(0xFFFAFAFB),
    panel       = Color(0xFFFFFFFF),
    card        = Color(0xFFFFFFFF),
    card2       = Color(0xFFF4F4F7),
    border      = Color(0xFFE5E7EB),
    border2     = Color(0xFFD1D5DB),
    text        = Color(0xFF0B0B12),
    text2       = Color(0xFF4B4B5E),
    text3       = Color(0xFF8A8A9C),
    inputBg     = Color(0xFFFFFFFF),
)

// --- Gradients (buttons / brand mark) ---
val SVGradient = Brush.linearGradient(
    listOf(SVViolet600, SVViolet400)
)
