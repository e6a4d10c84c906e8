package com.qualafen.passwordmanager.data.models

// ── Domain Models ─────────────────────────────────────────────────────────────

data class DecryptedEntry(
    val id: String,
    val name: String,
    val entryType: EntryType,
    val username: String,
    val password: String,
    val url: String,
    val notes: String,
    val extra: Map<String, String>,
    val totpSecret: String,
    val customFields: List<CustomField>,
    val tags: List<String>,
    val isFavorite: Boolean,
    val folderId: String?,
    val deletedAt: String?,
    val createdAt: String,
    val updatedAt: String,
    val keyVersion: Int = 1,
)
