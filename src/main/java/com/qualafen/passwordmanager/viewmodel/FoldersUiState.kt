package com.qualafen.passwordmanager.viewmodel

import com.qualafen.passwordmanager.data.models.FolderResponse

/** Folder list plus its hierarchy tree. */
data class FoldersUiState(
    val folders: List<FolderResponse> = emptyList(),
    val tree: List<FolderNode> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null
)
