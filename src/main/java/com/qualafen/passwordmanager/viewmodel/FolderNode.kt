/*
 * Holds one folder's id, optional parent id, name, depth and nested child nodes.
 */
package com.qualafen.passwordmanager.viewmodel

data class FolderNode(
    val id: String,
    val parentId: String?,
    val name: String,
    val depth: Int,
    val children: List<FolderNode>
)
