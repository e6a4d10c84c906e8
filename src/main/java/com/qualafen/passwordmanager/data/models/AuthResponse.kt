/*
 * Reply from register and login; pbkdf2Iterations is null when the key is absent.
 */
package com.qualafen.passwordmanager.data.models

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    val token: String,
    val salt: String,
    val email: String,
    @SerializedName("pbkdf2Iterations") val pbkdf2Iterations: Int? = null,
)
