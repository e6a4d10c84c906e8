/*
 * Holds immutable vault screen state: live entries, trashed entries, a loading flag and an
 * optional error.
 */
package com.qualafen.passwordmanager.viewmodel

import com.qualafen.passwordmanager.data.models.DecryptedEntry

data class VaultUiState(
    val entries: List<DecryptedEntry> = emptyList(),
    val trash: List<DecryptedEntry> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
)
