/*
 * Loads and records activity events through the shared API client and exposes the results as a
 * read-only state flow. load first sets loading, then either replaces the state with the fetched
 * items or keeps the earlier items and sets an error message. record sends an event without
 * touching the state.
 */
package com.qualafen.passwordmanager.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.qualafen.passwordmanager.data.api.RetrofitClient
import com.qualafen.passwordmanager.data.models.ActivityRecordRequest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ActivityViewModel : ViewModel() {
    private val _state = MutableStateFlow(ActivityUi())
    val state: StateFlow<ActivityUi> = _state

    fun load(limit: Int = 200) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val items = RetrofitClient.api.listActivity(limit)
                // Building a fresh ActivityUi also resets loading to false and clears any earlier
                // error.
                _state.value = ActivityUi(items = items)
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = e.message ?: "Failed to load activity")
            }
        }
    }

    fun record(action: String, entryId: String? = null) {
        viewModelScope.launch {
            try {
                // A failed call is ignored, and the state stays unchanged.
                RetrofitClient.api.recordActivity(ActivityRecordRequest(action, entryId))
            } catch (_: Exception) {
                // best-effort only
            }
        }
    }
}
