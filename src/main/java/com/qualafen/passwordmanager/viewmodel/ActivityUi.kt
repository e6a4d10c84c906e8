/*
 * Holds activity events for display, with a loading flag and an optional error message.
 */
package com.qualafen.passwordmanager.viewmodel

import com.qualafen.passwordmanager.data.models.ActivityEvent

data class ActivityUi(
    val items: List<ActivityEvent> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null
)
