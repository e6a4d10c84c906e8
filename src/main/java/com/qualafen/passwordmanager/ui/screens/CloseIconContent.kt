/*
 * Draws the outlined close icon tinted with the palette's text2 colour; the palette is held by the
 * instance, so callers invoke it like a composable with no arguments.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.qualafen.passwordmanager.ui.theme.SVPalette

internal class CloseIconContent(private val palette: SVPalette) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "Close",
            tint = palette.text2,
        )
    }
}
