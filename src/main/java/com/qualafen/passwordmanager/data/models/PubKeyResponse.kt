/*
 * Pairs an email address with its X25519 public key string.
 */
package com.qualafen.passwordmanager.data.models

data class PubKeyResponse(
    val email: String,
    val x25519Pub: String
)
