/*
 * Account data with a required id and email; the X25519 key fields, salt and pbkdf2Iterations are
 * nullable, so callers must handle their absence.
 */
package com.qualafen.passwordmanager.data.models

import com.google.gson.annotations.SerializedName

data class MeResponse(
    val id: String,
    val email: String,
    @SerializedName("x25519Pub") val x25519Pub: String?,
    @SerializedName("x25519PrivEncrypted") val x25519PrivEncrypted: String?,
    @SerializedName("x25519PrivIv") val x25519PrivIv: String?,
    val salt: String?,
    @SerializedName("pbkdf2Iterations") val pbkdf2Iterations: Int? = null
)
