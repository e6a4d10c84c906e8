/*
 * Shows whether an entry is a favourite as a star icon; each composition reads entry.isFavorite,
 * captured at construction with the palette, to choose glyph and tint.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.qualafen.passwordmanager.data.models.DecryptedEntry
import com.qualafen.passwordmanager.ui.theme.SVPalette
import com.qualafen.passwordmanager.ui.theme.SVWarning

internal class EntryDetailFavoriteIcon(
    private val entry: DecryptedEntry,
    private val palette: SVPalette,
) {

    @Composable
    operator fun invoke() {
        // A favourite shows a filled star in the warning colour, otherwise an outline in text2.
        if (entry.isFavorite) {
            // Both branches share the "Favorite" label, so screen readers hear the same word
            // whatever the state.
            Icon(Icons.Outlined.Star, "Favorite", tint = SVWarning)
        } else {
            Icon(Icons.Outlined.StarBorder, "Favorite", tint = palette.text2)
        }
    }
}
