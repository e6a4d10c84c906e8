/*
 * Lists trashed entries with Restore, Delete forever and Empty trash actions, plus a countdown to
 * purge for each entry. TrashScreen collects VaultViewModel state and renders state.trash.
 * TrashRow draws one entry and sends its button taps to the view model by entry id. daysLeft turns
 * an entry's deletedAt into the days remaining in a 30-day window. Rows appear and disappear only
 * as the view model's trash list changes.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualafen.passwordmanager.data.models.DecryptedEntry
import com.qualafen.passwordmanager.ui.components.SVButton
import com.qualafen.passwordmanager.ui.components.SVButtonSize
import com.qualafen.passwordmanager.ui.components.SVButtonVariant
import com.qualafen.passwordmanager.ui.components.SVEntryIcon
import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.SVWarning
import com.qualafen.passwordmanager.viewmodel.VaultViewModel
import java.time.Duration
import java.time.Instant

/** Days the server keeps a trashed entry before purging it. */
private const val PURGE_DAYS = 30L

/** Days left before purge, counted from deletedAt; an entry trashed this session has them all. */
internal fun daysLeft(deletedAt: String?): Long {
    // A null or unparseable deletedAt makes Instant.parse throw. That is caught here and counted
    // as the full 30 days.
    val at = try { Instant.parse(deletedAt) } catch (_: Exception) { return PURGE_DAYS }
    // toDays truncates toward zero. An entry deleted 10 days and 23 hours ago shows 20 days left,
    // and anything older than 30 days shows 0. A deletedAt in the future gives more than 30.
    return (PURGE_DAYS - Duration.between(at, Instant.now()).toDays()).coerceAtLeast(0)
}

@Composable
fun TrashScreen(vaultViewModel: VaultViewModel, onBack: () -> Unit) {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    val state by vaultViewModel.state.collectAsState()
    Column(Modifier.fillMaxSize().background(palette.bg)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, "Back", tint = palette.text) }
            Column(Modifier.weight(1f)) {
                Text("Trash", color = palette.text, fontFamily = fonts.display, fontSize = 22.sp)
                Text("${state.trash.size} entries · purged after $PURGE_DAYS days", color = palette.text3, fontFamily = fonts.mono, fontSize = 11.sp)
            }
            // The Empty trash button is only offered when the trash list has something in it.
            if (state.trash.isNotEmpty()) {
                SVButton("Empty trash", { vaultViewModel.emptyTrash() }, variant = SVButtonVariant.Danger, size = SVButtonSize.Sm, icon = DeleteForeverIcon)
            }
        }
        // A view model error is shown above the list without hiding it.
        state.error?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = palette.text2, fontSize = 12.sp) }
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            // The empty message is added as its own item. items below then adds nothing, so the
            // message is the only row.
            if (state.trash.isEmpty()) {
                item { Text("Trash is empty", Modifier.padding(24.dp), color = palette.text3, fontFamily = fonts.mono, fontSize = 13.sp) }
            }
            // Entries are keyed by id, which keeps each row's state with its entry as entries
            // leave the list. LazyColumn rejects duplicate keys, so ids must be unique within
            // trash.
            items(state.trash, key = { it.id }) { entry -> TrashRow(entry, vaultViewModel) }
        }
    }
}

@Composable
private fun TrashRow(entry: DecryptedEntry, vaultViewModel: VaultViewModel) {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            .background(palette.card, RoundedCornerShape(12.dp))
            .border(1.dp, palette.border, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SVEntryIcon(entry.name)
        Column(Modifier.weight(1f)) {
            Text(entry.name, color = palette.text, fontSize = 14.sp, fontFamily = fonts.ui, maxLines = 1)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The day count comes from daysLeft and is drawn in the warning colour, followed
                // by DaysLeftSuffix and the word "left".
                Text("${daysLeft(entry.deletedAt)}", color = SVWarning, fontSize = 11.sp, fontFamily = fonts.mono)
                DaysLeftSuffix()
                Spacer(Modifier.width(4.dp))
                Text("left", color = palette.text3, fontSize = 11.sp, fontFamily = fonts.mono)
            }
        }
        // Restore and Delete forever pass only the id. The row goes away when the view model's
        // trash state no longer contains the entry.
        SVButton("Restore", { vaultViewModel.restore(entry.id) }, variant = SVButtonVariant.Secondary, size = SVButtonSize.Sm, icon = LeadingIconPlaceholder)
        SVButton("Delete forever", { vaultViewModel.permanentDelete(entry.id) }, variant = SVButtonVariant.Danger, size = SVButtonSize.Sm, icon = DeleteForeverIcon)
    }
}
