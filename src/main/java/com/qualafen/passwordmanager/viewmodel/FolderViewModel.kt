/*
 * Holds the folder screen's state. It loads a flat folder list from the repository, keeps it
 * ordered by lowercase name, and builds a nested tree from it after every change. Each mutation
 * calls the repository first, then edits the local list in place instead of reloading. Any
 * exception stores a message in error, which stays until clearError or the next load. pathOf reads
 * the current snapshot synchronously.
 */
package com.qualafen.passwordmanager.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.qualafen.passwordmanager.data.models.FolderResponse
import com.qualafen.passwordmanager.data.repository.FolderRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class FolderViewModel : ViewModel() {
    private val repository: FolderRepository = FolderRepository()

    private val _state = MutableStateFlow(FoldersUiState())
    val state: StateFlow<FoldersUiState> = _state

    fun load() {
        viewModelScope.launch {
            // Setting loading and clearing error before the call means a stale error is not shown
            // while the reload runs.
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val flat = repository.list().sortedBy { it.name.lowercase() }
                _state.value = _state.value.copy(
                    folders = flat,
                    tree = buildTree(flat),
                    loading = false
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    loading = false,
                    error = e.message ?: "Failed to load folders"
                )
            }
        }
    }

    /**
     * onDone runs after state is updated, with the created folder, or with null when the call
     * throws.
     */
    fun create(name: String, parentId: String?, onDone: (FolderResponse?) -> Unit = {}) {
        viewModelScope.launch {
            try {
                val created = repository.create(name, parentId)
                // The new folder is appended to the local list and the list is sorted again, so
                // folders keeps the same order load produces.
                val updated = (_state.value.folders + created)
                    .sortedBy { it.name.lowercase() }
                _state.value = _state.value.copy(
                    folders = updated,
                    tree = buildTree(updated)
                )
                onDone(created)
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message ?: "Create folder failed")
                onDone(null)
            }
        }
    }

    fun rename(id: String, name: String) {
        viewModelScope.launch {
            try {
                val updated = repository.rename(id, name)
                // Only the entry with the matching id is replaced, so an id missing from the local
                // list leaves the state unchanged.
                val flat = _state.value.folders.map { if (it.id == id) updated else it }
                    .sortedBy { it.name.lowercase() }
                _state.value = _state.value.copy(folders = flat, tree = buildTree(flat))
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message ?: "Rename failed")
            }
        }
    }

    fun move(id: String, parentId: String?) {
        viewModelScope.launch {
            try {
                val updated = repository.move(id, parentId)
                // No re-sort happens here because the name is unchanged; buildTree regroups the
                // folders by their new parentId.
                val flat = _state.value.folders.map { if (it.id == id) updated else it }
                _state.value = _state.value.copy(folders = flat, tree = buildTree(flat))
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message ?: "Move failed")
            }
        }
    }

    fun delete(id: String, mode: String) {
        viewModelScope.launch {
            try {
                repository.delete(id, mode)
                val current = _state.value.folders
                // The local list mirrors the delete mode. With "cascade", the folder and all its
                // descendants are removed. With any other mode, only the folder is removed and its
                // direct children move up to its parent. For example, with A>B>C, deleting B
                // cascades to remove B and C, or otherwise moves C under A.
                val flat = when (mode) {
                    "cascade" -> {
                        val removed = mutableSetOf<String>()
                        fun walk(parentId: String) {
                            removed.add(parentId)
                            current.filter { it.parentId == parentId }.forEach { walk(it.id) }
                        }
                        walk(id)
                        current.filter { it.id !in removed }
                    }
                    else -> {
                        val target = current.find { it.id == id }
                        // A missing target or a root target gives a null newParent, so the
                        // children become root folders.
                        val newParent = target?.parentId
                        current.filter { it.id != id }.map {
                            if (it.parentId == id) it.copy(parentId = newParent) else it
                        }
                    }
                }
                _state.value = _state.value.copy(folders = flat, tree = buildTree(flat))
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message ?: "Delete failed")
            }
        }
    }

    /** Build the breadcrumb path of folder names from root to the given id (or "" for root). */
    fun pathOf(id: String?): String {
        // An unknown id also returns an empty string, because cur starts as null.
        if (id == null) return ""
        val map = _state.value.folders.associateBy { it.id }
        val parts = mutableListOf<String>()
        var cur = map[id]
        val seen = mutableSetOf<String>()
        // The seen set ends the walk if a parentId chain loops back on itself.
        while (cur != null && cur.id !in seen) {
            seen.add(cur.id)
            // Inserting at the front while walking upward gives root-first order, such as "Work /
            // Banking".
            parts.add(0, cur.name)
            cur = cur.parentId?.let { map[it] }
        }
        return parts.joinToString(" / ")
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    private fun buildTree(flat: List<FolderResponse>): List<FolderNode> {
        // Root folders are grouped under the null key. A folder whose parent is not in the list is
        // never reached from the root, so it is left out of the tree.
        val byParent = flat.groupBy { it.parentId }
        fun build(parentId: String?, depth: Int): List<FolderNode> =
            byParent[parentId].orEmpty().sortedBy { it.name.lowercase() }.map {
                // Depth is 0 for root folders and increases by one at each level down.
                FolderNode(it.id, it.parentId, it.name, depth, build(it.id, depth + 1))
            }
        return build(null, 0)
    }
}
