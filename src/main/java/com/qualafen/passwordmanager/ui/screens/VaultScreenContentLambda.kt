package com.qualafen.passwordmanager.ui.screens

import androidx.compose.runtime.Composer
import com.qualafen.passwordmanager.data.models.EntryType
import com.qualafen.passwordmanager.viewmodel.SmartFilter
import com.qualafen.passwordmanager.viewmodel.VaultUiState
import com.qualafen.passwordmanager.viewmodel.VaultViewModel
import javax.crypto.SecretKey

// Holds the vault screen arguments and forwards them, with the composer and flags, to the screen content.
class VaultScreenContentLambda(
    private val state: VaultUiState,
    private val filter: SmartFilter,
    private val onFilter: (SmartFilter) -> Unit,
    private val searchQuery: String,
    private val onQueryChange: (String) -> Unit,
    private val entryType: EntryType,
    private val onTypeSelected: (EntryType) -> Unit,
    private val selectedEntryId: String?,
    private val onSelect: (String) -> Unit,
    private val secretKey: SecretKey?,
    private val onEntryAction: (Any?) -> Unit,
    private val onAddClick: () -> Unit,
    private val onSettingsClick: () -> Unit,
    private val onLockClick: () -> Unit,
    private val onRefresh: () -> Unit,
    private val viewModel: VaultViewModel,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * Each call re-enters the screen content with the stored arguments plus the composer and flags
     * supplied by this call; changed and changed1 stay fixed from construction.
     */
    override fun invoke(composer: Composer?, flags: Int) {
        // Arguments are positional and several share a type, such as the four () -> Unit
        // callbacks, so reordering vaultScreenContent's parameters would silently swap handlers.
        return vaultScreenContent(
            state, filter, onFilter,
            searchQuery, onQueryChange,
            entryType, onTypeSelected,
            selectedEntryId, onSelect, secretKey,
            onEntryAction, onAddClick, onSettingsClick, onLockClick,
            onRefresh, viewModel, changed, changed1, composer, flags
        )
    }
}
