/*
 * Checks CryptoUtils' per-entry encryption round trip, the failure on a wrong key, and TOTP
 * generation. stored() builds an entry as it would be stored. A random entry key encrypts the
 * form, that key is wrapped under the master key, and the results are repackaged as a
 * PasswordEntryResponse. The tests then unwrap with a master key and decrypt.
 */
package com.qualafen.passwordmanager.utils

import com.qualafen.passwordmanager.data.models.CustomField
import com.qualafen.passwordmanager.data.models.EntryFormData
import com.qualafen.passwordmanager.data.models.EntryType
import com.qualafen.passwordmanager.data.models.PasswordEntryResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CryptoUtilsTest {
    /**
     * 1000 iterations keep key derivation fast in tests, and a fresh random salt gives each test
     * instance its own master key.
     */
    private val master = CryptoUtils.deriveKey("correct horse battery", CryptoUtils.randomSaltHex(), 1000)
    private val form = EntryFormData(
        "Mail", EntryType.WIFI, "ann", "s3cret!", "https://localhost", "note",
        mapOf("ssid" to "home"), "JBSWY3DPEHPK3PXP", listOf(CustomField("PIN", "1234", true)),
        listOf("home"), true,
    )

    // Stores the entry the way PasswordRepository.create does, then reads it back as the server returns it.
    private fun stored(): PasswordEntryResponse {
        val entryKey = CryptoUtils.generateEntryKey()
        val wrapped = CryptoUtils.wrapEntryKeyForOwner(entryKey, master)
        val e = CryptoUtils.encryptEntry(form, entryKey)
        return PasswordEntryResponse(
            "1", e.name, e.entryType, e.usernameEncrypted, e.passwordEncrypted, e.urlEncrypted,
            e.notesEncrypted, e.extraEncrypted, e.iv, e.tags, e.isFavorite, null, 2,
            wrapped.wrappedKey, wrapped.wrappedKeyIv, null, "c", "u",
        )
    }

    @Test
    fun entryRoundTripsThroughWrappedKey() {
        val r = stored()
        val key = CryptoUtils.unwrapEntryKeyForOwner(r.wrappedKey!!, r.wrappedKeyIv!!, master)
        val d = CryptoUtils.decryptEntry(r, key)
        // The decrypted fields are rebuilt into an EntryFormData, so one equality check covers
        // every field, including extra, customFields and tags.
        assertEquals(
            form,
            EntryFormData(d.name, d.entryType, d.username, d.password, d.url, d.notes, d.extra,
                d.totpSecret, d.customFields, d.tags, d.isFavorite),
        )
    }

    @Test
    fun wrongKeyFails() {
        val r = stored()
        val other = CryptoUtils.deriveKey("wrong password!", CryptoUtils.randomSaltHex(), 1000)
        // Unwrapping fails under a master key from another password and salt.
        assertThrows(Exception::class.java) { CryptoUtils.unwrapEntryKeyForOwner(r.wrappedKey!!, r.wrappedKeyIv!!, other) }
        // Decryption also fails when the master key is used in place of the unwrapped entry key.
        assertThrows(Exception::class.java) { CryptoUtils.decryptEntry(r, master) }
    }

    @Test
    fun totpMatchesRfc6238Sha1Vectors() {
        // "12345678901234567890" in base32, lower case with spaces and padding.
        val secret = "gezdgnbvgy3tqojq gezdgnbvgy3tqojq=="
        // Times are given in seconds and multiplied by 1000, because generateTotp takes
        // milliseconds.
        mapOf(59L to "287082", 1111111109L to "081804", 1234567890L to "005924", 20000000000L to "353130")
            .forEach { (t, code) -> assertEquals(code, CryptoUtils.generateTotp(secret, t * 1000).code) }
        // With a 30-second step, 59 s is 29 s into its step, leaving 1 second.
        assertEquals(1, CryptoUtils.generateTotp(secret, 59_000).secondsRemaining)
        // An invalid base32 secret yields a dash placeholder instead of throwing.
        assertEquals("------", CryptoUtils.generateTotp("not base32!", 59_000).code)
    }
}
