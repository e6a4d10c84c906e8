/*
 * Draws a rounded delete-outline icon, labelled "Delete" for screen readers, tinted with the
 * palette's text2 colour.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.qualafen.passwordmanager.ui.theme.SVPalette

internal class EntryDetailDeleteIcon(private val palette: SVPalette) {

    @Composable
    operator fun invoke() {
        // Uses text2 rather than text, which the back arrow uses.
        Icon(Icons.Rounded.DeleteOutline, "Delete", tint = palette.text2)
    }
}
