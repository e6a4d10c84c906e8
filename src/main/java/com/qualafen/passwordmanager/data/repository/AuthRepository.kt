/*
 * Signs users up or in through the shared API client and keeps the returned session in a
 * preferences store so it can be restored later. Each path that gets or changes a token applies it
 * to the client in memory first, then writes the stored copy. loadStoredSession puts a stored
 * token back on the client at startup. logout nulls the in-memory token and clears every stored
 * key.
 */
package com.qualafen.passwordmanager.data.repository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.qualafen.passwordmanager.data.api.RetrofitClient
import com.qualafen.passwordmanager.data.models.AuthResponse
import com.qualafen.passwordmanager.data.models.LoginRequest
import com.qualafen.passwordmanager.data.models.RegisterRequest
import kotlinx.coroutines.flow.first

class AuthRepository(private val context: Context) {
    companion object {
        private val TOKEN_KEY = stringPreferencesKey("token")
        private val EMAIL_KEY = stringPreferencesKey("email")
        private val SALT_KEY = stringPreferencesKey("salt")
        private val ITERATIONS_KEY = intPreferencesKey("iterations")
        private val REMEMBER_KEY = booleanPreferencesKey("remember_me")
    }

    suspend fun register(email: String, masterPassword: String, rememberMe: Boolean): AuthResponse {
        val response = RetrofitClient.api.register(RegisterRequest(email, masterPassword))
        saveSession(response, rememberMe)
        return response
    }

    suspend fun login(email: String, masterPassword: String, rememberMe: Boolean): AuthResponse {
        val response = RetrofitClient.api.login(LoginRequest(email, masterPassword))
        saveSession(response, rememberMe)
        return response
    }

    /**
     * Shared by register and login, and reached only after the API call returns, so a request that
     * throws leaves nothing applied or stored.
     */
    private suspend fun saveSession(response: AuthResponse, rememberMe: Boolean) {
        // Always apply the token in memory so it's used this session
        RetrofitClient.setToken(response.token)

        context.dataStore.edit { prefs ->
            prefs[TOKEN_KEY] = response.token
            prefs[EMAIL_KEY] = response.email
            prefs[SALT_KEY] = response.salt
            // A response with no iteration count stores 100000, the same default loadStoredSession
            // uses when the key is absent.
            prefs[ITERATIONS_KEY] = response.pbkdf2Iterations ?: 100000
            prefs[REMEMBER_KEY] = rememberMe
        }
    }

    /**
     * Overwrites only the token, salt and iterations; the stored email and remember-me flag keep
     * their earlier values.
     */
    suspend fun updateSessionAfterPasswordChange(token: String, salt: String, iterations: Int) {
        RetrofitClient.setToken(token)
        context.dataStore.edit { prefs ->
            prefs[TOKEN_KEY] = token
            prefs[SALT_KEY] = salt
            prefs[ITERATIONS_KEY] = iterations
        }
    }

    suspend fun loadStoredSession(): StoredSession {
        val prefs = context.dataStore.data.first()
        val token = prefs[TOKEN_KEY]
        // With nothing stored, the client's current token is left as it is, and the returned
        // session has a null token, email and salt.
        if (token != null) {
            RetrofitClient.setToken(token)
        }
        return StoredSession(
            token = token,
            email = prefs[EMAIL_KEY],
            salt = prefs[SALT_KEY],
            iterations = prefs[ITERATIONS_KEY] ?: 100000,
            rememberMe = prefs[REMEMBER_KEY] ?: false
        )
    }

    suspend fun logout() {
        RetrofitClient.setToken(null)
        context.dataStore.edit { it.clear() }
    }
}
