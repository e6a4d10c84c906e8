/*
 * Draws the top item of the vault list from the caller's state and callbacks. It keeps no state of
 * its own. The entry count, the query and the button actions all come in as parameters, and clicks
 * and edits go straight back out through them.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualafen.passwordmanager.ui.theme.SVFonts
import com.qualafen.passwordmanager.ui.theme.SVPalette
import com.qualafen.passwordmanager.viewmodel.VaultUiState

// Header item of the vault list: entry count, title, action buttons and the search bar.
@Composable
internal fun LazyItemScope.VaultListHeader(
    query: String,
    onQueryChange: (String) -> Unit,
    onSharing: () -> Unit,
    onActivity: () -> Unit,
    onTrash: () -> Unit,
    state: VaultUiState,
    palette: SVPalette,
    fonts: SVFonts
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width left over after the three icon
            // buttons, which pushes the buttons to the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    "${state.entries.size} entries \u00b7 unlocked",
                    color = palette.text3,
                    fontSize = 12.sp,
                    fontFamily = fonts.mono
                )
                Text(
                    "Vault",
                    color = palette.text,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = fonts.display
                )
            }
            // Each button passes its callback straight through as onClick. The contentDescription
            // strings are what accessibility services announce, because the icons have no visible
            // text.
            IconButton(onSharing) {
                Icon(Icons.Default.Share, contentDescription = "Sharing", tint = palette.text)
            }
            IconButton(onActivity) {
                Icon(Icons.Default.List, contentDescription = "Activity", tint = palette.text)
            }
            IconButton(onTrash) {
                Icon(Icons.Default.Delete, contentDescription = "Trash", tint = palette.text)
            }
        }
        Spacer(Modifier.height(10.dp))
        // query and onQueryChange are passed to SearchBar unchanged, and this header keeps no copy
        // of the text.
        SearchBar(query, onQueryChange)
    }
}
