/*
 * Draws an outlined back arrow labelled "Back" for accessibility, tinted with the palette's text
 * colour.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.qualafen.passwordmanager.ui.theme.SVPalette

internal class EntryDetailBackIcon(private val palette: SVPalette) {

    /**
     * Call an instance as icon() from composable code.
     */
    @Composable
    operator fun invoke() {
        Icon(Icons.Outlined.ArrowBack, "Back", tint = palette.text)
    }
}
