/*
 * Carries a password change: both passwords, a new salt, re-encrypted entries and an optional
 * keypair.
 */
package com.qualafen.passwordmanager.data.models

data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String,
    val newSalt: String,
    val entries: List<ReencryptedEntry>,
    val keypair: KeypairUploadRequest? = null
)
