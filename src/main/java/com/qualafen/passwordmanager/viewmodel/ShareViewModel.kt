/*
 * Loads outgoing and incoming shares from the API into one ShareUi StateFlow and lets the UI
 * revoke or accept a share, reloading after each. Calls run in viewModelScope coroutines, and
 * failures keep the previous lists while setting an error message.
 */
package com.qualafen.passwordmanager.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.qualafen.passwordmanager.data.api.RetrofitClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ShareViewModel : ViewModel() {

    private val _state = MutableStateFlow(ShareUi())
    val state: StateFlow<ShareUi> = _state

    fun load() {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                // Either list's failure shows as the error below.
                val out = RetrofitClient.api.outgoingShares()
                val inc = RetrofitClient.api.incomingShares()
                // A new ShareUi replaces the state instead of copying it, so every field not
                // passed here goes back to its default.
                _state.value = ShareUi(outgoing = out, incoming = inc)
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = e.message ?: "Failed to load shares")
            }
        }
    }

    fun revoke(id: String) {
        viewModelScope.launch {
            try {
                RetrofitClient.api.revokeShare(id)
                // load() starts its own coroutine, so revoke returns before the fresh lists
                // arrive, and a failed reload is reported by load itself.
                load()
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message ?: "Revoke failed")
            }
        }
    }

    fun accept(id: String) {
        viewModelScope.launch {
            try {
                RetrofitClient.api.acceptShare(id, mapOf("state" to "accepted"))
                load()
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message ?: "Accept failed")
            }
        }
    }
}
