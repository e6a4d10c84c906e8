/*
 * Connects the remote password API to the client-side crypto helpers, so entries are encrypted
 * before each write and decrypted after each read. Each entry uses one of two key schemes, chosen
 * by keyVersion: version 2 has its own key, wrapped by the master key, and otherwise the master
 * key encrypts the entry directly. The private decrypt applies this choice for every returned
 * entry. Update and history first fetch the whole entry list to read an entry's key metadata, so
 * they make more than one network call.
 */
package com.qualafen.passwordmanager.data.repository

import com.qualafen.passwordmanager.data.api.RetrofitClient
import com.qualafen.passwordmanager.data.models.CreatePasswordRequest
import com.qualafen.passwordmanager.data.models.DecryptedEntry
import com.qualafen.passwordmanager.data.models.DecryptedHistoryEntry
import com.qualafen.passwordmanager.data.models.EntryFormData
import com.qualafen.passwordmanager.data.models.FavoriteRequest
import com.qualafen.passwordmanager.data.models.PasswordEntryResponse
import com.qualafen.passwordmanager.utils.CryptoUtils

import javax.crypto.SecretKey

class PasswordRepository {

    /**
     * A null keyVersion counts as 1. A version-2 entry that lacks either wrapped field also falls
     * back to decrypting with the master key.
     */
    private suspend fun decrypt(entry: PasswordEntryResponse, masterKey: SecretKey): DecryptedEntry {
        val keyVersion = entry.keyVersion ?: 1
        return if (keyVersion == 2 && entry.wrappedKey != null && entry.wrappedKeyIv != null) {
            val entryKey = CryptoUtils.unwrapEntryKeyForOwner(entry.wrappedKey, entry.wrappedKeyIv, masterKey)
            CryptoUtils.decryptEntry(entry, entryKey)
        } else {
            CryptoUtils.decryptEntry(entry, masterKey)
        }
    }

    /**
     * The same key is passed for every entry, and decrypt unwraps a per-entry key where one
     * exists.
     */
    suspend fun getAll(key: SecretKey): List<DecryptedEntry> =
        RetrofitClient.api.getPasswords().map { decrypt(it, key) }

    suspend fun getTrash(key: SecretKey): List<DecryptedEntry> =
        RetrofitClient.api.getTrash().map { decrypt(it, key) }

    suspend fun create(form: EntryFormData, masterKey: SecretKey): DecryptedEntry {
        // New entries always use V2 (per-entry key wrapped by masterKey).
        val entryKey = CryptoUtils.generateEntryKey()
        // The wrapped key and its IV go to the server with the ciphertext, so a later read can
        // recover entryKey using only masterKey.
        val wrapped = CryptoUtils.wrapEntryKeyForOwner(entryKey, masterKey)
        val enc = CryptoUtils.encryptEntry(form, entryKey)
        val req = CreatePasswordRequest(
            enc.name, enc.entryType,
            enc.usernameEncrypted, enc.passwordEncrypted, enc.urlEncrypted,
            enc.notesEncrypted, enc.extraEncrypted, enc.iv, enc.tags,
            enc.isFavorite,
            keyVersion = 2,
            wrappedKey = wrapped.wrappedKey,
            wrappedKeyIv = wrapped.wrappedKeyIv,
            folderId = form.folderId
        )
        // The server's response is decrypted again instead of echoing the form, so the caller gets
        // what was stored.
        return decrypt(RetrofitClient.api.createPassword(req), masterKey)
    }

    suspend fun update(id: String, form: EntryFormData, masterKey: SecretKey, existing: DecryptedEntry?): DecryptedEntry {
        // Editing a V1 entry upgrades it to V2 with a freshly wrapped per-entry key.
        val raw = RetrofitClient.api.getPasswords().firstOrNull { it.id == id }
        // raw is null when the id is not in the live list, for example a trashed entry, so isV2 is
        // false and a new key is generated.
        val isV2 = raw?.keyVersion == 2
        // The Triple holds keyVersion, wrappedKey and wrappedKeyIv. A version-2 entry keeps its
        // unwrapped key and sends the wrapped pair as null.
        val (entryKey, wrappedFields) = if (isV2 && raw!!.wrappedKey != null && raw.wrappedKeyIv != null) {
            val k = CryptoUtils.unwrapEntryKeyForOwner(raw.wrappedKey, raw.wrappedKeyIv, masterKey)
            k to Triple(2, null, null)
        } else {
            // For example, an entry with a null keyVersion gets a new key and is sent as version 2
            // along with its newly wrapped pair.
            val k = CryptoUtils.generateEntryKey()
            val wrapped = CryptoUtils.wrapEntryKeyForOwner(k, masterKey)
            k to Triple(2, wrapped.wrappedKey, wrapped.wrappedKeyIv)
        }
        val enc = CryptoUtils.encryptEntry(form, entryKey)
        val req = CreatePasswordRequest(
            enc.name, enc.entryType,
            enc.usernameEncrypted, enc.passwordEncrypted, enc.urlEncrypted,
            enc.notesEncrypted, enc.extraEncrypted, enc.iv, enc.tags, enc.isFavorite,
            keyVersion = wrappedFields.first,
            wrappedKey = wrappedFields.second,
            wrappedKeyIv = wrappedFields.third,
            folderId = form.folderId
        )
        return decrypt(RetrofitClient.api.updatePassword(id, req), masterKey)
    }

    suspend fun softDelete(id: String) { RetrofitClient.api.deletePassword(id) }
    suspend fun restore(id: String) { RetrofitClient.api.restorePassword(id) }
    suspend fun permanentDelete(id: String) { RetrofitClient.api.permanentDelete(id) }
    suspend fun emptyTrash() { RetrofitClient.api.emptyTrash() }

    /**
     * Only the flag is sent, and the returned entry goes through the same key choice.
     */
    suspend fun toggleFavorite(id: String, isFavorite: Boolean, key: SecretKey): DecryptedEntry =
        decrypt(RetrofitClient.api.toggleFavorite(id, FavoriteRequest(isFavorite)), key)

    suspend fun getHistory(id: String, masterKey: SecretKey): List<DecryptedHistoryEntry> {
        // History rows use the same key as the entry itself, so look up the
        // entry's metadata (live or trashed) first to pick the right key.
        val raw = RetrofitClient.api.getPasswords().firstOrNull { it.id == id }
            ?: RetrofitClient.api.getTrash().firstOrNull { it.id == id }
        // This mirrors decrypt's rule. If the id is in neither list, raw is null and masterKey is
        // used.
        val entryKey = if (raw?.keyVersion == 2 && raw.wrappedKey != null && raw.wrappedKeyIv != null) {
            CryptoUtils.unwrapEntryKeyForOwner(raw.wrappedKey, raw.wrappedKeyIv, masterKey)
        } else {
            masterKey
        }
        // The history rows are a separate request from the entry lookup above.
        return RetrofitClient.api.getHistory(id).map { CryptoUtils.decryptHistory(it, entryKey) }
    }
}
