package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.SVDanger
import com.qualafen.passwordmanager.ui.theme.SVPrimary

/** One folder line: indented by depth, icon, name, more-menu. */
@Composable
private fun FolderRow(
    row: FlatRow,
    onClick: () -> Unit,
    onAddChild: () -> Unit,
    onEdit: () -> Unit,
    onMove: () -> Unit,
    onDelete: () -> Unit
) {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    // This holds the dropdown's visibility for this row. It starts closed.
    val menuOpen = remember { mutableStateOf(false) }

    // Modifier order matters here. The depth indent and the 4dp vertical gap come before the
    // background, so they sit outside the card. For example, depth 2 gives a 28dp left inset. The
    // click comes after the border and before the inner padding, so the whole card, padding
    // included, responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = (row.depth * 14).dp, top = 0.dp, end = 0.dp, bottom = 0.dp)
            .padding(vertical = 4.dp)
            .background(palette.card, RoundedCornerShape(10.dp))
            .border(1.dp, palette.border, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(28.dp)
                .background(SVPrimary.copy(alpha = 0.15f), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The open-folder icon reflects hasChildren, not whether the row is expanded. The icon
            // has no description because the name beside it already labels the row.
            Icon(
                if (row.hasChildren) Icons.Outlined.FolderOpen else Icons.Outlined.Folder,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = SVPrimary
            )
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the text take the leftover width, which pushes the menu button to the
        // end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = row.name,
                color = palette.text,
                fontSize = 14.sp,
                fontFamily = fonts.ui
            )
            // The extra label appears only for folders that have children.
            if (row.hasChildren) {
                Text(
                    text = "subfolder",
                    color = palette.text3,
                    fontSize = 10.sp,
                    fontFamily = fonts.mono
                )
            }
        }
        // The Box wraps the button and the menu together so the dropdown anchors to the button.
        Box {
            IconButton(onClick = { menuOpen.value = true }) {
                Icon(Icons.Outlined.MoreVert, contentDescription = "Folder actions", tint = palette.text3)
            }
            DropdownMenu(
                expanded = menuOpen.value,
                onDismissRequest = { menuOpen.value = false },
                modifier = Modifier.background(palette.panel)
            ) {
                // Each item closes the menu before running its callback, so the menu is dismissed
                // whatever the callback does next.
                DropdownMenuItem(
                    text = { Text("Add subfolder", color = palette.text) },
                    onClick = { menuOpen.value = false; onAddChild() }
                )
                DropdownMenuItem(
                    text = { Text("Edit", color = palette.text) },
                    onClick = { menuOpen.value = false; onEdit() },
                    leadingIcon = { Icon(Icons.Outlined.Edit, null, tint = palette.text2) }
                )
                DropdownMenuItem(
                    text = { Text("Move to…", color = palette.text) },
                    onClick = { menuOpen.value = false; onMove() },
                    leadingIcon = { Icon(Icons.Outlined.SwapHoriz, null, tint = palette.text2) }
                )
                DropdownMenuItem(
                    text = { Text("Delete", color = SVDanger) },
                    onClick = { menuOpen.value = false; onDelete() }
                )
            }
        }
    }
}
