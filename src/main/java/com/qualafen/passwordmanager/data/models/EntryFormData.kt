/*
 * Mirrors DecryptedEntry without id, deletedAt, createdAt, updatedAt or keyVersion; only folderId
 * has a default, null, so callers may omit it.
 */
package com.qualafen.passwordmanager.data.models

data class EntryFormData(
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
    val folderId: String? = null,
)
