/*
 * Holds an email and master password together as one immutable value.
 */
package com.qualafen.passwordmanager.data.models

data class RegisterRequest(
    val email: String,
    val masterPassword: String
)
