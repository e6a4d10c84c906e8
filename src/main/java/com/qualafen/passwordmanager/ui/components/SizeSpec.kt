package com.qualafen.passwordmanager.ui.components

import androidx.compose.ui.unit.Dp

/**
 * Internal to the module, for Button.kt. font is a plain Int, unlike the Dp fields.
 */
internal data class SizeSpec(val height: Dp, val padX: Dp, val font: Int, val gap: Dp)
