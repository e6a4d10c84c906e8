package com.qualafen.passwordmanager.utils

import com.google.gson.Gson
import com.qualafen.passwordmanager.data.models.CreatePasswordRequest
import com.qualafen.passwordmanager.data.models.CustomField
import com.qualafen.passwordmanager.data.models.DecryptedEntry
import com.qualafen.passwordmanager.data.models.DecryptedHistoryEntry
import com.qualafen.passwordmanager.data.models.EntryFormData
import com.qualafen.passwordmanager.data.models.EntryType
import com.qualafen.passwordmanager.data.models.PasswordEntryResponse
import com.qualafen.passwordmanager.data.models.PasswordHistoryResponse
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object CryptoUtils {
    data class WrappedKey(val wrappedKey: String, val wrappedKeyIv: String)
    data class TotpResult(val code: String, val secondsRemaining: Int)

    // totpSecret and customFields have no column of their own: they travel in extraEncrypted.
    private class ExtraBlob(val extra: Map<String, String>?, val totpSecret: String?, val customFields: List<CustomField>?)

    private val random = SecureRandom()
    private val gson = Gson()

    fun deriveKey(password: String, saltHex: String, iterations: Int): SecretKey {
        val salt = saltHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, 256)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(bytes, "AES")
    }

    fun randomSaltHex(): String = randomBytes(16).joinToString("") { "%02x".format(it) }

    fun generateEntryKey(): SecretKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()

    fun wrapEntryKeyForOwner(entryKey: SecretKey, masterKey: SecretKey): WrappedKey {
        val iv = randomBytes(12)
        return WrappedKey(b64(gcm(Cipher.ENCRYPT_MODE, masterKey, iv, entryKey.encoded)), b64(iv))
    }

    fun unwrapEntryKeyForOwner(wrappedKey: String, wrappedKeyIv: String, masterKey: SecretKey): SecretKey =
        SecretKeySpec(gcm(Cipher.DECRYPT_MODE, masterKey, unb64(wrappedKeyIv), unb64(wrappedKey)), "AES")

    fun encryptEntry(form: EntryFormData, key: SecretKey): CreatePasswordRequest {
        val iv = randomBytes(12)
        val extra = gson.toJson(ExtraBlob(form.extra, form.totpSecret, form.customFields))
        val f = listOf(form.username, form.password, form.url, form.notes, extra)
            .mapIndexed { i, s -> b64(gcm(Cipher.ENCRYPT_MODE, key, fieldNonce(iv, i), s.toByteArray())) }
        return CreatePasswordRequest(form.name, form.entryType.key, f[0], f[1], f[2], f[3], f[4], b64(iv), form.tags, form.isFavorite)
    }

    fun decryptEntry(entry: PasswordEntryResponse, key: SecretKey): DecryptedEntry {
        val iv = unb64(entry.iv)
        val blob = extraBlob(field(entry.extraEncrypted, key, iv, 4))
        return DecryptedEntry(
            entry.id, entry.name, EntryType.fromKey(entry.entryType),
            field(entry.usernameEncrypted, key, iv, 0), field(entry.passwordEncrypted, key, iv, 1),
            field(entry.urlEncrypted, key, iv, 2), field(entry.notesEncrypted, key, iv, 3),
            blob?.extra ?: emptyMap(), blob?.totpSecret ?: "", blob?.customFields ?: emptyList(),
            entry.tags ?: emptyList(), entry.isFavorite ?: false, entry.folderId, entry.deletedAt,
            entry.createdAt, entry.updatedAt, entry.keyVersion ?: 1,
        )
    }

    fun decryptHistory(h: PasswordHistoryResponse, key: SecretKey): DecryptedHistoryEntry {
        val iv = unb64(h.iv)
        return DecryptedHistoryEntry(
            h.id, field(h.passwordEncrypted, key, iv, 1), field(h.usernameEncrypted, key, iv, 0),
            field(h.urlEncrypted, key, iv, 2), field(h.notesEncrypted, key, iv, 3),
            extraBlob(field(h.extraEncrypted, key, iv, 4))?.extra ?: emptyMap(), h.createdAt,
        )
    }

    /** RFC 6238 (HMAC-SHA1, 30 s, 6 digits); a secret that is not base32 gives the "------" placeholder. */
    fun generateTotp(secret: String, timeMillis: Long = System.currentTimeMillis()): TotpResult {
        val step = timeMillis / 1000 / 30
        val code = runCatching {
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(base32(secret), "HmacSHA1")) }
            val h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
            val o = h[19].toInt() and 0xf
            val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
                ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
            "%06d".format(bin % 1_000_000)
        }.getOrDefault("------")
        return TotpResult(code, (30 - (timeMillis / 1000) % 30).toInt())
    }

    private fun base32(s: String): ByteArray {
        var bits = 0
        var n = 0
        val out = ByteArrayOutputStream()
        for (c in s.uppercase().filter { it != ' ' && it != '=' }) {
            val v = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c)
            require(v >= 0) { "not base32" }
            bits = (bits shl 5) or v
            n += 5
            if (n >= 8) { n -= 8; out.write((bits shr n) and 0xff) }
        }
        return out.toByteArray()
    }

    // One random `iv` per entry; each field's GCM nonce is that iv with its last byte XORed by
    // the field's index (username 0, password 1, url 2, notes 3, extra 4), so no nonce repeats.
    private fun fieldNonce(iv: ByteArray, i: Int) = iv.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor i).toByte() }

    private fun field(enc: String?, key: SecretKey, iv: ByteArray, i: Int): String =
        if (enc == null) "" else String(gcm(Cipher.DECRYPT_MODE, key, fieldNonce(iv, i), unb64(enc)))

    private fun extraBlob(json: String): ExtraBlob? = if (json.isEmpty()) null else gson.fromJson(json, ExtraBlob::class.java)

    private fun gcm(mode: Int, key: SecretKey, iv: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, iv)) }.doFinal(data)

    private fun randomBytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }
    private fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    private fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)
}
