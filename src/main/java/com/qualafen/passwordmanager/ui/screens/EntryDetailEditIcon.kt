/*
 * Draws an outlined edit icon, labelled "Edit" for accessibility, tinted with the palette's text2
 * colour.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.qualafen.passwordmanager.ui.theme.SVPalette

internal class EntryDetailEditIcon(private val palette: SVPalette) {

    @Composable
    operator fun invoke() {
        // Same tint as the delete icon; only the glyph and label differ.
        Icon(Icons.Outlined.Edit, "Edit", tint = palette.text2)
    }
}
