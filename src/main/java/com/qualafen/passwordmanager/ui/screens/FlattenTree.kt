package com.qualafen.passwordmanager.ui.screens

import com.qualafen.passwordmanager.data.models.FolderResponse
import com.qualafen.passwordmanager.viewmodel.FolderNode

// Flatten the folder tree into depth-first rows, each carrying its depth.
fun flattenTree(nodes: List<FolderNode>): List<FlatRow> {
    val out = mutableListOf<FlatRow>()

    fun walk(list: List<FolderNode>) {
        for (n in list) {
            // The parent row is added before recursing, so each folder precedes its whole subtree;
            // depth comes from the node, not the recursion level.
            out.add(
                FlatRow(
                    n.id,
                    n.name,
                    n.depth,
                    n.children.isNotEmpty(),
                    // Built from the node; the last two fields are left empty.
                    FolderResponse(n.id, n.parentId, n.name, "", "")
                )
            )
            if (n.children.isNotEmpty()) walk(n.children)
        }
    }
    walk(nodes)
    // Empty input yields an empty list.
    return out
}
