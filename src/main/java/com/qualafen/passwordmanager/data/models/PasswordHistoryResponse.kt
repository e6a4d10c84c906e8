/*
 * Carries one stored version of an entry's encrypted credentials, with Gson mapping snake_case
 * JSON keys to these properties.
 */
package com.qualafen.passwordmanager.data.models

import com.google.gson.annotations.SerializedName

/**
 * Password ciphertext and iv are required here; the other encrypted fields are nullable.
 */
data class PasswordHistoryResponse(
    val id: String,
    @SerializedName("password_encrypted")
    val passwordEncrypted: String,
    val iv: String,
    @SerializedName("username_encrypted")
    val usernameEncrypted: String?,
    @SerializedName("url_encrypted")
    val urlEncrypted: String?,
    @SerializedName("notes_encrypted")
    val notesEncrypted: String?,
    @SerializedName("extra_encrypted")
    val extraEncrypted: String?,
    @SerializedName("created_at")
    val createdAt: String
)
