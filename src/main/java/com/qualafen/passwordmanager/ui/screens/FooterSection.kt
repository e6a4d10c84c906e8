/*
 * Renders one full-width footer line for a lazy list item that states which key encrypted the
 * entry and when it was last edited, using the passed palette and fonts.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualafen.passwordmanager.data.models.DecryptedEntry
import com.qualafen.passwordmanager.ui.theme.SVFonts
import com.qualafen.passwordmanager.ui.theme.SVPalette

@Composable
fun LazyItemScope.FooterSection(
    entry: DecryptedEntry,
    palette: SVPalette,
    fonts: SVFonts,
) {
    // Only keyVersion equal to 2 reads "per-entry key", and every other value reads "master key";
    // take(10) keeps at most the first ten characters of updatedAt.
    Text(
        "encrypted with ${if (entry.keyVersion == 2) "per-entry key" else "master key"} · last edit ${entry.updatedAt.take(10)}",
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        color = palette.text3, fontSize = 11.sp, fontFamily = fonts.mono
    )
}
