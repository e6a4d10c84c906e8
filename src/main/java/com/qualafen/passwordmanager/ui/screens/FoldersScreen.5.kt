package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualafen.passwordmanager.data.models.FolderResponse
import com.qualafen.passwordmanager.ui.components.SVButton
import com.qualafen.passwordmanager.ui.components.SVButtonSize
import com.qualafen.passwordmanager.ui.components.SVButtonVariant
import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.viewmodel.FolderNode

// Finds the node for `folder` under `node` and adds the ids of its whole subtree to `set`.
private fun collectFolderSubtree(
    folder: FolderResponse,
    set: MutableSet<String>,
    node: FolderNode,
) {
    // On a match, the whole subtree is added and this branch stops, since descendants are already
    // covered. Siblings are still searched by the caller's loop.
    if (node.id == folder.id) {
        addSubtreeIds(set, node); return
    }
    // If no node has the folder's id, the set is left unchanged.
    node.children.forEach { collectFolderSubtree(folder, set, it) }
}

/**
 * Adds the node and every descendant depth-first. Ids already in the set are not duplicated.
 */
private fun addSubtreeIds(set: MutableSet<String>, n: FolderNode) {
    set += n.id
    n.children.forEach { addSubtreeIds(set, it) }
}

@Composable
private fun DeleteFolderDialog(
    folder: FolderResponse,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val p = LocalSVPalette.current
    val f = LocalSVFonts.current
    // Mode starts as "orphan" on each open, so "cascade" always needs an explicit pick. onConfirm
    // only ever receives "orphan" or "cascade".
    var mode by remember { mutableStateOf("orphan") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            SVButton(
                label = "Delete", onClick = { onConfirm(mode) },
                variant = SVButtonVariant.Danger, size = SVButtonSize.Sm,
            )
        },
        dismissButton = {
            SVButton(
                label = "Cancel", onClick = onDismiss,
                variant = SVButtonVariant.Secondary, size = SVButtonSize.Sm,
            )
        },
        title = { Text("Delete \"${folder.name}\"", color = p.text) },
        text = {
            Column {
                Text("Choose what happens to its contents.",
                    color = p.text3, fontSize = 11.sp, fontFamily = f.mono)
                Spacer(Modifier.height(12.dp))
                // These rows set the mode sent on confirm.
                ModeRow(
                    selected = mode == "orphan", onSelect = { mode = "orphan" },
                    title = "Move contents up",
                    sub = "Subfolders are promoted to this folder's parent. " +
                          "Entries become un-foldered.",
                )
                Spacer(Modifier.height(8.dp))
                ModeRow(
                    selected = mode == "cascade", onSelect = { mode = "cascade" },
                    title = "Delete everything inside",
                    sub = "Subfolders + entries inside are sent to trash. " +
                          "Recoverable until trash is emptied.",
                )
            }
        },
        containerColor = p.panel,
    )
}
