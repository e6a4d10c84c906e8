/*
 * Holds the outgoing and incoming share lists, with a loading flag and an optional error message
 * for display.
 */
package com.qualafen.passwordmanager.viewmodel

import com.qualafen.passwordmanager.data.models.ShareResponse

data class ShareUi(
    val outgoing: List<ShareResponse> = emptyList(),
    val incoming: List<ShareResponse> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null
)
