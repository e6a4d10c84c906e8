package com.qualafen.passwordmanager.viewmodel

import javax.crypto.SecretKey

sealed class AuthState {
    object Loading : AuthState()

    /** Email is known but no vault key is held. */
    data class Locked(val email: String) : AuthState()

    /** Email and vault key are both available. */
    data class Unlocked(val email: String, val key: SecretKey) : AuthState()

    /**
     * Carries no email or key, unlike Locked and Unlocked.
     */
    object SignedOut : AuthState()
}
