package com.qualafen.passwordmanager.data.models

import com.google.gson.annotations.SerializedName

/**
 * Gson reads the JSON key pbkdf2Iterations into pbkdf2Iterations, which stays null when the reply
 * omits it.
 */
data class ChangePasswordResponse(
    val token: String,
    val salt: String,
    @SerializedName("pbkdf2Iterations") val pbkdf2Iterations: Int? = null
)
