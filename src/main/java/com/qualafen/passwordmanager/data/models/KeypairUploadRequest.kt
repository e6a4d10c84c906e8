/*
 * Request body of three strings for an X25519 key pair.
 */
package com.qualafen.passwordmanager.data.models

data class KeypairUploadRequest(
    val x25519Pub: String,
    val x25519PrivEncrypted: String,
    val x25519PrivIv: String
)
