/*
 * Holds the vault's decrypted entries and trash in one VaultUiState flow and keeps it in step with
 * PasswordRepository. Each action launches a coroutine in viewModelScope, calls the repository,
 * and only then patches the cached lists in place instead of reloading, keeping entries sorted
 * newest updatedAt first and putting failures in the error field. A SecretKey is passed per call
 * wherever the repository encrypts or decrypts. filtered derives the visible list synchronously
 * from whatever the state holds at call time.
 */
package com.qualafen.passwordmanager.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.qualafen.passwordmanager.data.models.DecryptedEntry
import com.qualafen.passwordmanager.data.models.DecryptedHistoryEntry
import com.qualafen.passwordmanager.data.models.EntryFormData
import com.qualafen.passwordmanager.data.models.EntryType
import com.qualafen.passwordmanager.data.repository.PasswordRepository
import com.qualafen.passwordmanager.ui.components.scorePassword
import java.time.Instant
import javax.crypto.SecretKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VaultViewModel : ViewModel() {
    private val repository = PasswordRepository()
    /**
     * Every change replaces the whole value through copy, so collectors of state see each step as
     * one new snapshot.
     */
    private val _state = MutableStateFlow(VaultUiState())
    val state: StateFlow<VaultUiState> = _state

    fun load(key: SecretKey) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                val entries = repository.getAll(key).sortedByDescending { it.updatedAt }
                // A trash failure is swallowed and yields an empty trash, so only a failure
                // reading the entries fails the whole load.
                val trash = try { repository.getTrash(key) } catch (_: Exception) { emptyList() }
                // Builds a new state rather than copying, so every field not passed here takes its
                // constructor default.
                _state.value = VaultUiState(entries = entries, trash = trash)
            } catch (e: Exception) {
                // Copies the previous state, so lists from an earlier successful load stay visible
                // next to the error.
                _state.value = _state.value.copy(isLoading = false, error = e.message ?: "Failed to load vault")
            }
        }
    }

    fun create(form: EntryFormData, key: SecretKey, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                val entry = repository.create(form, key)
                // The new entry is prepended and the list re-sorted; onDone runs only on success.
                _state.value = _state.value.copy(entries = (listOf(entry) + _state.value.entries).sortedByDescending { it.updatedAt }, error = null)
                onDone()
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message ?: "Failed to create entry")
            }
        }
    }

    fun update(id: String, form: EntryFormData, key: SecretKey, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                // Taken from the cached list, so it is null when the id was never loaded; the
                // repository receives it as is.
                val oldEntry = _state.value.entries.find { it.id == id }
                val updated = repository.update(id, form, key, oldEntry)
                // The entry is swapped by id and the list re-sorted, since its updatedAt may now
                // put it elsewhere.
                _state.value = _state.value.copy(
                    entries = _state.value.entries.map { if (it.id == id) updated else it }.sortedByDescending { it.updatedAt },
                    error = null,
                )
                onDone()
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message ?: "Failed to update entry")
            }
        }
    }

    fun softDelete(id: String) {
        viewModelScope.launch {
            try {
                repository.softDelete(id)
                // Looked up after the repository call succeeds; if the id is not cached, trash is
                // left unchanged.
                val deleted = _state.value.entries.find { it.id == id }
                // The trashed copy gets the literal deletedAt "now" locally, not a parsed
                // timestamp.
                _state.value = _state.value.copy(
                    entries = _state.value.entries.filter { it.id != id },
                    trash = if (deleted != null) listOf(deleted.copy(deletedAt = "now")) + _state.value.trash else _state.value.trash,
                    error = null,
                )
            } catch (e: Exception) { _state.value = _state.value.copy(error = e.message ?: "Delete failed") }
        }
    }

    fun restore(id: String) {
        viewModelScope.launch {
            try {
                repository.restore(id)
                val restored = _state.value.trash.find { it.id == id }
                _state.value = _state.value.copy(
                    trash = _state.value.trash.filter { it.id != id },
                    entries = if (restored != null) (_state.value.entries + restored.copy(deletedAt = null)).sortedByDescending { it.updatedAt } else _state.value.entries,
                    error = null,
                )
            } catch (e: Exception) { _state.value = _state.value.copy(error = e.message ?: "Restore failed") }
        }
    }

    fun permanentDelete(id: String) {
        viewModelScope.launch {
            try {
                repository.permanentDelete(id)
                _state.value = _state.value.copy(trash = _state.value.trash.filter { it.id != id }, error = null)
            } catch (e: Exception) { _state.value = _state.value.copy(error = e.message ?: "Permanent delete failed") }
        }
    }

    fun emptyTrash() {
        viewModelScope.launch {
            try {
                repository.emptyTrash()
                _state.value = _state.value.copy(trash = emptyList(), error = null)
            } catch (e: Exception) { _state.value = _state.value.copy(error = e.message ?: "Empty trash failed") }
        }
    }

    fun toggleFavorite(entry: DecryptedEntry, key: SecretKey) {
        // Derived from the passed entry, not from the cached copy.
        val next = !entry.isFavorite
        // Optimistic update, reverted if the repository call fails
        _state.value = _state.value.copy(entries = _state.value.entries.map { if (it.id == entry.id) it.copy(isFavorite = next) else it })
        viewModelScope.launch {
            try { repository.toggleFavorite(entry.id, next, key) }
            catch (e: Exception) {
                // Writes !next, which is the entry's original flag.
                _state.value = _state.value.copy(
                    entries = _state.value.entries.map { if (it.id == entry.id) it.copy(isFavorite = !next) else it },
                    error = e.message ?: "Favorite toggle failed",
                )
            }
        }
    }

    /**
     * Any failure becomes an empty list, so a caller cannot tell an error from an entry with no
     * history.
     */
    suspend fun loadHistory(id: String, key: SecretKey): List<DecryptedHistoryEntry> =
        try { repository.getHistory(id, key) } catch (_: Exception) { emptyList() }

    fun clearError() { _state.value = _state.value.copy(error = null) }

    fun filtered(
        search: String,
        smart: SmartFilter,
        type: EntryType?,
        tag: String?,
        trashView: Boolean,
        sharedIds: Set<String> = emptySet(),
    ): List<DecryptedEntry> {
        val list = if (trashView) _state.value.trash else _state.value.entries
        // In trash view only the name and username search applies; smart, type and tag filters are
        // ignored.
        return list.filter { entry ->
            if (trashView) return@filter search.isBlank() || entry.name.lowercase().contains(search.lowercase()) || entry.username.lowercase().contains(search.lowercase())
            val matchesSmart = when (smart) {
                SmartFilter.ALL -> true
                SmartFilter.FAVORITES -> entry.isFavorite
                // Whole days come from integer division by 86,400,000 ms, so an entry updated 7.9
                // days ago counts as 7 and matches. An unparseable date gives 0 from parseTime,
                // which never matches here but always matches STALE.
                SmartFilter.RECENT -> ((System.currentTimeMillis() - parseTime(entry.updatedAt)) / 86_400_000L) <= 7
                SmartFilter.SHARED -> sharedIds.contains(entry.id)
                // A score of 0 is excluded; anything from 1 to 64 counts as weak.
                SmartFilter.WEAK -> { val s = scorePassword(entry.password); s != 0 && s < 65 }
                // The count includes the entry itself, so at least 2 means another entry shares
                // the password; this scans the list once per entry.
                SmartFilter.REUSED -> if (entry.password.isEmpty()) false else list.count { it.password == entry.password } >= 2
                SmartFilter.STALE -> ((System.currentTimeMillis() - parseTime(entry.updatedAt)) / 86_400_000L) >= 365
            }
            if (!matchesSmart) return@filter false
            if (type != null && entry.entryType != type) return@filter false
            if (tag != null && !entry.tags.contains(tag)) return@filter false
            if (search.isBlank()) return@filter true
            val q = search.lowercase()
            // Case-insensitive substring match on name, username, url or any tag.
            entry.name.lowercase().contains(q) || entry.username.lowercase().contains(q) || entry.url.lowercase().contains(q) || entry.tags.any { it.lowercase().contains(q) }
        }
    }

    /**
     * Unparseable strings map to epoch 0.
     */
    private fun parseTime(iso: String) = try { Instant.parse(iso).toEpochMilli() } catch (_: Exception) { 0L }
}
