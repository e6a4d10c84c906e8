/*
 * Holds session values read back from storage; missing strings are null.
 */
package com.qualafen.passwordmanager.data.repository

data class StoredSession(
    val token: String?,
    val email: String?,
    val salt: String?,
    val iterations: Int,
    val rememberMe: Boolean
)
