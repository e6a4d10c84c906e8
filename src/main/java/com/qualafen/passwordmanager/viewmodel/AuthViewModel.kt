/*
 * Runs the vault's sign-in lifecycle: it restores a stored session at startup, then handles login,
 * registration, unlock, lock, logout and a master-password change that re-encrypts the entries it
 * is given. Each action runs in viewModelScope and reports through three state flows: the auth
 * state, a busy flag and an error message. Storage and server calls go through AuthRepository,
 * except the password change, which calls the Retrofit API directly. CryptoUtils derives keys from
 * the master password and salt on Dispatchers.Default. The derived key is held only inside the
 * Unlocked state.
 */
package com.qualafen.passwordmanager.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.qualafen.passwordmanager.data.api.RetrofitClient
import com.qualafen.passwordmanager.data.models.ChangePasswordRequest
import com.qualafen.passwordmanager.data.models.DecryptedEntry
import com.qualafen.passwordmanager.data.models.EntryFormData
import com.qualafen.passwordmanager.data.models.ReencryptedEntry
import com.qualafen.passwordmanager.data.repository.AuthRepository
import com.qualafen.passwordmanager.utils.CryptoUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import retrofit2.HttpException

class AuthViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AuthRepository(application)

    /**
     * Stays Loading until restoreSession, launched from init, replaces it.
     */
    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = _state

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    init {
        viewModelScope.launch { restoreSession() }
    }

    private suspend fun restoreSession() {
        val st = repository.loadStoredSession()
        _state.value = when {
            // A stored session missing its token, email or salt counts as signed out. With all
            // three present, only rememberMe leads to Locked, so a session stored without it still
            // starts SignedOut.
            st.token == null || st.email == null || st.salt == null -> AuthState.SignedOut
            st.rememberMe -> AuthState.Locked(st.email)
            else -> AuthState.SignedOut
        }
    }

    fun login(email: String, masterPassword: String, rememberMe: Boolean) {
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            try {
                val resp = repository.login(email, masterPassword, rememberMe)
                // If the server omits the iteration count, login assumes 100000, while register
                // and password change assume 600000.
                val iter = resp.pbkdf2Iterations ?: 100000
                // Key derivation is CPU-heavy, so it runs off the main thread.
                val key = withContext(Dispatchers.Default) {
                    CryptoUtils.deriveKey(masterPassword, resp.salt, iter)
                }
                // The state becomes Unlocked only after both the server call and the derivation
                // succeed. Any exception leaves the state unchanged and fills the error flow
                // instead.
                _state.value = AuthState.Unlocked(resp.email, key)
            } catch (e: Exception) {
                _error.value = parseError(e, "Login failed")
            } finally {
                _busy.value = false
            }
        }
    }

    fun register(email: String, masterPassword: String, rememberMe: Boolean) {
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            try {
                val resp = repository.register(email, masterPassword, rememberMe)
                val iter = resp.pbkdf2Iterations ?: 600000
                val key = withContext(Dispatchers.Default) {
                    CryptoUtils.deriveKey(masterPassword, resp.salt, iter)
                }
                _state.value = AuthState.Unlocked(resp.email, key)
            } catch (e: Exception) {
                _error.value = parseError(e, "Registration failed")
            } finally {
                _busy.value = false
            }
        }
    }

    fun unlock(masterPassword: String) {
        viewModelScope.launch {
            _busy.value = true
            _error.value = null
            try {
                val st = repository.loadStoredSession()
                // If any stored value is missing, the state falls back to SignedOut. The finally
                // block still clears busy after return@launch.
                if (st.salt == null || st.email == null || st.token == null) {
                    _state.value = AuthState.SignedOut
                    return@launch
                }
                // The server checks the master password; a wrong one throws here and the vault stays
                // locked.
                repository.login(st.email, masterPassword, st.rememberMe)
                val key = withContext(Dispatchers.Default) {
                    // Uses the salt and iteration count from storage, not from the login response.
                    CryptoUtils.deriveKey(masterPassword, st.salt, st.iterations)
                }
                _state.value = AuthState.Unlocked(st.email, key)
            } catch (e: Exception) {
                _error.value = parseError(e, "Incorrect master password")
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * Has an effect only from Unlocked. Moving to Locked keeps the email but drops the state's
     * reference to the key.
     */
    fun lock() {
        val current = _state.value
        if (current is AuthState.Unlocked) {
            _state.value = AuthState.Locked(current.email)
        }
    }

    fun logout() {
        viewModelScope.launch {
            // The error and state change only after repository.logout returns, so if it throws,
            // the current state stays.
            repository.logout()
            _error.value = null
            _state.value = AuthState.SignedOut
        }
    }

    fun clearError() {
        _error.value = null
    }

    /**
     * Reports its outcome through the callbacks instead of the error flow, and never clears the
     * error flow.
     */
    fun changePassword(
        currentPassword: String,
        newPassword: String,
        liveEntries: List<DecryptedEntry>,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        viewModelScope.launch {
            _busy.value = true
            try {
                // Each change uses a fresh salt, and the new key is always derived with 600000
                // iterations.
                val newSalt = CryptoUtils.randomSaltHex()
                val newKey = withContext(Dispatchers.Default) {
                    CryptoUtils.deriveKey(newPassword, newSalt, 600000)
                }
                // Each entry gets a fresh entry key, wrapped with the new master key.
                val reencrypted = withContext(Dispatchers.Default) {
                    liveEntries.map { entry ->
                        val form = EntryFormData(
                            name = entry.name,
                            entryType = entry.entryType,
                            username = entry.username,
                            password = entry.password,
                            url = entry.url,
                            notes = entry.notes,
                            extra = entry.extra,
                            totpSecret = entry.totpSecret,
                            customFields = entry.customFields,
                            tags = entry.tags,
                            isFavorite = entry.isFavorite,
                        )
                        // Every entry gets its own new key. Its fields are encrypted under that
                        // key, and the key itself is stored wrapped by the new master key.
                        val entryKey = CryptoUtils.generateEntryKey()
                        val wrapped = CryptoUtils.wrapEntryKeyForOwner(entryKey, newKey)
                        val enc = CryptoUtils.encryptEntry(form, entryKey)
                        ReencryptedEntry(
                            id = entry.id,
                            usernameEncrypted = enc.usernameEncrypted,
                            passwordEncrypted = enc.passwordEncrypted,
                            urlEncrypted = enc.urlEncrypted,
                            notesEncrypted = enc.notesEncrypted,
                            extraEncrypted = enc.extraEncrypted,
                            iv = enc.iv,
                            keyVersion = 2,
                            wrappedKey = wrapped.wrappedKey,
                            wrappedKeyIv = wrapped.wrappedKeyIv,
                        )
                    }
                }
                // Sends both passwords, the new salt and every re-encrypted entry in a single
                // request. Entries absent from liveEntries are not part of it.
                val resp = RetrofitClient.api.changePassword(
                    ChangePasswordRequest(currentPassword, newPassword, newSalt, reencrypted)
                )
                // Stores the returned token and salt so a later unlock derives the key from the
                // new salt.
                repository.updateSessionAfterPasswordChange(
                    resp.token, resp.salt, resp.pbkdf2Iterations ?: 600000
                )
                // The in-memory key is swapped only if the vault is still Unlocked. If it was
                // locked during the request, the state is left as it is.
                val current = _state.value
                if (current is AuthState.Unlocked) {
                    _state.value = AuthState.Unlocked(current.email, newKey)
                }
                onSuccess()
            } catch (e: Exception) {
                onError(parseError(e, "Failed to change password"))
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * Returns the server's "error" value when an HTTP error's body (else the message) embeds it;
     * otherwise that text, or the fallback when it is null or blank. Example: a body of
     * {"error":"Email taken"} gives "Email taken".
     */
    private fun parseError(e: Exception, fallback: String): String {
        val msg = (e as? HttpException)?.response()?.errorBody()?.string() ?: e.message ?: return fallback
        // The pattern needs no space after the colon and no quote characters in the value. A body
        // of {"error": "Email taken"} therefore returns the whole body text.
        return Regex("\"error\":\"([^\"]+)\"").find(msg)?.groupValues?.get(1)
            ?: msg.ifBlank { fallback }
    }
}
