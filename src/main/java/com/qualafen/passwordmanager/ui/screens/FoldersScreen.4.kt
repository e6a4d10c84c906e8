package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualafen.passwordmanager.data.models.FolderResponse
import com.qualafen.passwordmanager.ui.components.SVButton
import com.qualafen.passwordmanager.ui.components.SVButtonSize
import com.qualafen.passwordmanager.ui.components.SVButtonVariant
import com.qualafen.passwordmanager.ui.theme.localSVFonts
import com.qualafen.passwordmanager.ui.theme.localSVPalette
import com.qualafen.passwordmanager.viewmodel.FolderNode

// Lets the user pick a new parent for a folder; the folder and its descendants are not offered.
@Composable
private fun MoveFolderDialog(
    folder: FolderResponse,
    allFolders: List<FolderResponse>,
    tree: List<FolderNode>,
    pathOf: (String) -> String,
    onDismiss: () -> Unit,
    onMove: (String?) -> Unit,
) {
    val p = localSVPalette.current
    val t = localSVFonts.current

    // Excluded set is the folder being moved + all its descendants (recursive).
    val excluded = remember(folder.id, tree) {
        // Seeded with the folder itself, so a folder can never be offered as its own parent.
        val out = mutableSetOf(folder.id)
        fun collect(node: FolderNode) {
            for (child in node.children) {
                // Correct only because a child is added before recursing into it. Once the moved
                // folder is reached, every level below already finds its parent in the set. E.g.
                // moving A in A→B→C: B is added while visiting A, then C while visiting B.
                if (node.folder.id in out) out += child.folder.id
                collect(child)
            }
        }
        // Every root is walked because the moved folder may sit under any of them; nodes outside
        // its subtree add nothing.
        for (root in tree) collect(root)
        out
    }
    // Ordered by the lowercased displayed path, so case does not affect the order of rows.
    val candidates = allFolders
        .filter { it.id !in excluded }
        .sortedBy { pathOf(it.id).lowercase() }

    // There is no confirm button: tapping a row calls onMove at once. The dialog never calls
    // onDismiss after a pick, so closing it after a move is up to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            SVButton(
                "Cancel", onDismiss,
                variant = SVButtonVariant.Secondary, size = SVButtonSize.Sm,
            )
        },
        title = { Text("Move \"${folder.name}\"", color = p.text) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
            ) {
                Text(
                    "Pick a new parent. Descendants of this folder are not selectable.",
                    color = p.text3, fontSize = 11.sp, fontFamily = t.mono,
                )
                Spacer(Modifier.height(12.dp))

                // Top-level option.
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { onMove(null) }
                        .background(p.card, RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.Folder, null, Modifier.size(14.dp), p.text3)
                    Spacer(Modifier.width(8.dp))
                    Text("(top level)", color = p.text, fontSize = 13.sp)
                }

                // Each row passes its own id to onMove, while the top-level row above passes null
                // for "no parent".
                for (c in candidates) {
                    Spacer(Modifier.height(4.dp))
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { onMove(c.id) }
                            .background(p.card, RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Outlined.Folder, null, Modifier.size(14.dp), p.text3)
                        Spacer(Modifier.width(8.dp))
                        Text(pathOf(c.id), color = p.text, fontSize = 13.sp)
                    }
                }
            }
        },
        containerColor = p.panel,
    )
}
