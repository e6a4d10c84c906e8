/*
 * Builds the app's Material 3 theme and publishes the custom surface palette to composables.
 * PasswordManagerTheme takes one flag and uses it twice: it provides the matching SVPalette and
 * the flag itself through composition locals, then wraps the content in MaterialTheme with the
 * matching colour scheme and SVTypography. Both schemes draw their surface roles from the same two
 * palettes that the locals expose, so Material components and code reading LocalSVPalette.current
 * agree on colours. The plain top-level colour values are read once from dark tokens, whatever
 * flag the theme receives.
 */
package com.qualafen.passwordmanager.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// ---------------------------------------------------------------------------
// Default (dark) accessors. These are fixed to the dark palette and do not
// follow the theme; anything that must react to the theme should read
// LocalSVPalette instead.
// ---------------------------------------------------------------------------
val Background      = SVDarkPalette.bg
val Surface         = SVDarkPalette.card
val SurfaceVariant  = SVDarkPalette.card2
val Primary         = SVPrimary
val PrimaryContainer = SVViolet700
val OnSurface       = SVDarkPalette.text
val OnSurfaceVariant = SVDarkPalette.text2
val Outline         = SVDarkPalette.border
/**
 * ErrorRed and AccentRed both alias SVDanger, the same value used as the error role in both
 * schemes, while AccentTeal reuses the dark secondary cyan.
 */
val ErrorRed        = SVDanger
val AccentBlue      = Color(0xFF60A5FA)
val AccentGreen     = Color(0xFF34D399)
val AccentYellow    = Color(0xFFFACC15)
val AccentOrange    = Color(0xFFFB923C)
val AccentRed       = SVDanger
val AccentTeal      = SVCyan

// ---------------------------------------------------------------------------
// Theme-aware accessors — read these at RECOMPOSITION time so they flip with
// the theme. Driven by CompositionLocals below.
// ---------------------------------------------------------------------------
val LocalSVPalette = staticCompositionLocalOf { SVDarkPalette }
/**
 * The default is true, matching the dark default of LocalSVPalette, so code reading either local
 * outside PasswordManagerTheme sees a consistent dark setup.
 */
val LocalDarkMode = staticCompositionLocalOf { true }

/**
 * Material roles not named here keep the darkColorScheme defaults, and each call builds a fresh
 * ColorScheme.
 */
private fun darkScheme(): ColorScheme = darkColorScheme(
    primary             = SVPrimary,
    onPrimary           = Color.White,
    primaryContainer    = SVViolet700,
    onPrimaryContainer  = SVViolet100,
    secondary           = SVCyan,
    onSecondary         = Color.White,
    background          = SVDarkPalette.bg,
    onBackground        = SVDarkPalette.text,
    surface             = SVDarkPalette.card,
    onSurface           = SVDarkPalette.text,
    surfaceVariant      = SVDarkPalette.card2,
    onSurfaceVariant    = SVDarkPalette.text2,
    error               = SVDanger,
    outline             = SVDarkPalette.border,
)

/**
 * This mirrors the dark scheme except for three roles: the primary container pair is inverted
 * (violet 100 behind violet 700 text), and secondary uses the dimmer cyan, while primary and error
 * stay identical.
 */
private fun lightScheme(): ColorScheme = lightColorScheme(
    primary             = SVPrimary,
    onPrimary           = Color.White,
    primaryContainer    = SVViolet100,
    onPrimaryContainer  = SVViolet700,
    secondary           = SVCyanDim,
    onSecondary         = Color.White,
    background          = SVLightPalette.bg,
    onBackground        = SVLightPalette.text,
    surface             = SVLightPalette.card,
    onSurface           = SVLightPalette.text,
    surfaceVariant      = SVLightPalette.card2,
    onSurfaceVariant    = SVLightPalette.text2,
    error               = SVDanger,
    outline             = SVLightPalette.border,
)

/**
 * darkTheme defaults to true, so callers that omit it get the dark theme without any check of the
 * system setting.
 */
@Composable
fun PasswordManagerTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    // Both locals come from the same flag, so with darkTheme = false content sees SVLightPalette
    // and LocalDarkMode false together.
    CompositionLocalProvider(
        LocalSVPalette provides if (darkTheme) SVDarkPalette else SVLightPalette,
        LocalDarkMode provides darkTheme,
    ) {
        MaterialTheme(
            colorScheme = if (darkTheme) darkScheme() else lightScheme(),
            typography = SVTypography,
            content = content
        )
    }
}
