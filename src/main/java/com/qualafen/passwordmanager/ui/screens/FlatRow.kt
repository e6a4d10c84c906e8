package com.qualafen.passwordmanager.ui.screens

import com.qualafen.passwordmanager.data.models.FolderResponse

/** Row of the flattened folder tree. */
data class FlatRow(
    val id: String,
    val name: String,
    val depth: Int,
    val hasChildren: Boolean,
    val folder: FolderResponse,
)
