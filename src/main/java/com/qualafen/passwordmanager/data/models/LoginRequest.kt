/*
 * Request body pairing an email with the master password.
 */
package com.qualafen.passwordmanager.data.models

data class LoginRequest(
    val email: String,
    val masterPassword: String
)
