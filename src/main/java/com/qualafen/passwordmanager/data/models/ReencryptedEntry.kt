package com.qualafen.passwordmanager.data.models

/**
 * Model for a re-encrypted entry
 */
data class ReencryptedEntry(
    val id: String,
    val usernameEncrypted: String,
    val passwordEncrypted: String,
    val urlEncrypted: String,
    val notesEncrypted: String,
    val extraEncrypted: String,
    val iv: String,
    val keyVersion: Int = 1,
    val wrappedKey: String? = null,
    val wrappedKeyIv: String? = null
)
