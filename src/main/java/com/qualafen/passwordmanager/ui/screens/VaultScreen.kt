package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualafen.passwordmanager.data.models.DecryptedEntry
import com.qualafen.passwordmanager.data.models.EntryType
import com.qualafen.passwordmanager.ui.components.SVEntryIcon
import com.qualafen.passwordmanager.ui.components.SVField
import com.qualafen.passwordmanager.ui.components.SVTag
import com.qualafen.passwordmanager.ui.components.tagColor
import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.SVDanger
import com.qualafen.passwordmanager.ui.theme.SVGradient
import com.qualafen.passwordmanager.ui.theme.SVPrimaryLight
import com.qualafen.passwordmanager.ui.theme.SVWarning
import com.qualafen.passwordmanager.viewmodel.SmartFilter
import com.qualafen.passwordmanager.viewmodel.VaultUiState
import com.qualafen.passwordmanager.viewmodel.VaultViewModel
import javax.crypto.SecretKey

/** Header actions that the vault list hands to onEntryAction. */
enum class VaultAction { Sharing, Activity, Trash }

/**
 * The vault list: header with search, smart / type / tag filters, one row per matching entry and
 * the add button.
 */
@Composable
fun VaultScreen(
    state: VaultUiState,
    filter: SmartFilter,
    onFilter: (SmartFilter) -> Unit,
    searchQuery: String,
    onQueryChange: (String) -> Unit,
    entryType: EntryType?,
    onTypeSelected: (EntryType?) -> Unit,
    selectedEntryId: String?,
    onSelect: (String) -> Unit,
    secretKey: SecretKey?,
    onEntryAction: (Any?) -> Unit,
    onAddClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onLockClick: () -> Unit,
    onRefresh: () -> Unit,
    viewModel: VaultViewModel,
) {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    var tagFilter by remember { mutableStateOf<String?>(null) }
    val tags = remember(state.entries) { state.entries.flatMap { it.tags }.distinct().sorted() }
    val list = viewModel.filtered(searchQuery, filter, entryType, tagFilter, trashView = false)

    Box(Modifier.fillMaxSize().background(palette.bg)) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End) {
                    IconButton(onRefresh) { Icon(Icons.Outlined.Refresh, "Refresh", tint = palette.text2) }
                    IconButton(onSettingsClick) { Icon(Icons.Outlined.Settings, "Settings", tint = palette.text2) }
                    IconButton(onLockClick) { Icon(Icons.Outlined.Lock, "Lock", tint = palette.text2) }
                }
            }
            item {
                VaultListHeader(
                    searchQuery, onQueryChange,
                    { onEntryAction(VaultAction.Sharing) },
                    { onEntryAction(VaultAction.Activity) },
                    { onEntryAction(VaultAction.Trash) },
                    state, palette, fonts,
                )
            }
            item { with(SmartFilterRowContent(filter, onFilter)) { invoke() } }
            item { with(TypeFilterRowContent(entryType, onTypeSelected)) { invoke() } }
            if (tags.isNotEmpty()) {
                item {
                    LazyRow(
                        Modifier.padding(top = 8.dp),
                        contentPadding = PaddingValues(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        val tagItem = TagItemContent(tags, tagFilter) { tagFilter = it }
                        items(tags.size, TagItemsKey({ it as String }, tags), TagItemsContentType(TagItemsNullContentType, tags)) { i ->
                            with(tagItem) { invoke(i) }
                        }
                    }
                }
            }
            item { Spacer(Modifier.height(8.dp)) }
            state.error?.let { err -> item { Text(err, Modifier.padding(16.dp), color = SVDanger, fontSize = 13.sp) } }
            if (list.isEmpty()) {
                item {
                    Text(
                        if (state.isLoading) "Loading…" else "No entries",
                        Modifier.fillMaxWidth().padding(24.dp),
                        color = palette.text3, fontFamily = fonts.mono, fontSize = 13.sp,
                    )
                }
            }
            items(list, key = { it.id }) { entry ->
                VaultRow(entry, entry.id == selectedEntryId) { onSelect(entry.id) }
            }
        }
        Box(
            Modifier.align(Alignment.BottomEnd).padding(20.dp).size(56.dp)
                .background(SVGradient, CircleShape).clickable(onClick = onAddClick),
            contentAlignment = Alignment.Center,
        ) { VaultFab() }
    }
}

@Composable
private fun VaultRow(entry: DecryptedEntry, selected: Boolean, onClick: () -> Unit) {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            .background(if (selected) palette.card2 else palette.card, RoundedCornerShape(12.dp))
            .border(1.dp, palette.border, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SVEntryIcon(entry.name)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(entry.name, color = palette.text, fontSize = 14.sp, fontFamily = fonts.ui, maxLines = 1)
            Text(entry.username.ifBlank { entry.entryType.label }, color = palette.text3, fontSize = 11.sp, fontFamily = fonts.mono, maxLines = 1)
            if (entry.tags.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { entry.tags.forEach { SVTag(it, tagColor(it)) } }
            }
        }
        if (entry.isFavorite) Icon(Icons.Rounded.Star, "Favorite", Modifier.size(16.dp), tint = SVWarning)
    }
}

/** A rounded chip of the filter rows; tint colours the selected chip (tags pass their colour). */
@Composable
internal fun FilterChipPill(selected: Boolean, label: String, onClick: () -> Unit, tint: Color = SVPrimaryLight) {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    Box(
        Modifier.height(30.dp)
            .background(if (selected) tint.copy(alpha = 0.18f) else palette.card, RoundedCornerShape(15.dp))
            .border(1.dp, if (selected) tint else palette.border, RoundedCornerShape(15.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (selected) tint else palette.text2, fontSize = 12.sp, fontFamily = fonts.ui)
    }
}

/** The vault's search field; the query is hoisted to the caller. */
@Composable
internal fun SearchBar(query: String, onQueryChange: (String) -> Unit) {
    SVField(query, onQueryChange, placeholder = "Search vault")
}
