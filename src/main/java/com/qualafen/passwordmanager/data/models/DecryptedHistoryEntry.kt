/*
 * Holds one history record's plaintext password, username, URL, notes and extra string fields.
 */
package com.qualafen.passwordmanager.data.models

data class DecryptedHistoryEntry(
    val id: String,
    val password: String,
    val username: String,
    val url: String,
    val notes: String,
    val extra: Map<String, String>,
    val createdAt: String,
)
