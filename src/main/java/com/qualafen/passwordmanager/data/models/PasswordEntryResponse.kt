package com.qualafen.passwordmanager.data.models

import com.google.gson.annotations.SerializedName

// ── Password Entry Response ─────────────────────────────────────────────────

data class PasswordEntryResponse(
    val id: String,
    val name: String,
    @SerializedName("entry_type")
    val entryType: String?,
    @SerializedName("username_encrypted")
    val usernameEncrypted: String?,
    @SerializedName("password_encrypted")
    val passwordEncrypted: String?,
    @SerializedName("url_encrypted")
    val urlEncrypted: String?,
    @SerializedName("notes_encrypted")
    val notesEncrypted: String?,
    @SerializedName("extra_encrypted")
    val extraEncrypted: String?,
    val iv: String,
    val tags: List<String>?,
    @SerializedName("is_favorite")
    val isFavorite: Boolean?,
    @SerializedName("deleted_at")
    val deletedAt: String?,
    @SerializedName("key_version")
    val keyVersion: Int? = null,
    @SerializedName("wrapped_key")
    val wrappedKey: String? = null,
    @SerializedName("wrapped_key_iv")
    val wrappedKeyIv: String? = null,
    @SerializedName("folder_id")
    val folderId: String? = null,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String
)
