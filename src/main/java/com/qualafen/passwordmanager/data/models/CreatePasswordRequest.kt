/*
 * Describes a new entry: name, entryType, tags and isFavorite are plain values, while the rest are
 * encrypted strings with one iv field.
 */
package com.qualafen.passwordmanager.data.models

/**
 * keyVersion defaults to 1; wrappedKey, wrappedKeyIv and folderId default to null.
 */
data class CreatePasswordRequest(
    val name: String,
    val entryType: String,
    val usernameEncrypted: String,
    val passwordEncrypted: String,
    val urlEncrypted: String,
    val notesEncrypted: String,
    val extraEncrypted: String,
    val iv: String,
    val tags: List<String>,
    val isFavorite: Boolean,
    val keyVersion: Int = 1,
    val wrappedKey: String? = null,
    val wrappedKeyIv: String? = null,
    val folderId: String? = null
)
