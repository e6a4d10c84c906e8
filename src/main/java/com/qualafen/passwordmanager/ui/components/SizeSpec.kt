package com.qualafen.passwordmanager.ui.components

import androidx.compose.ui.unit.Dp

/**
 * Private to this file. font is a plain Int, unlike the Dp fields.
 */
private data class SizeSpec(val height: Dp, val padX: Dp, val font: Int, val gap: Dp)
