/*
 * Feeds ImportFormat.parse CSV text, generic JSON and native securevault JSON. The tests check the
 * parsed entries, the inferred types, the folder paths and the summary counts and warnings that
 * parse reports with them.
 */
package com.qualafen.passwordmanager.utils

import com.qualafen.passwordmanager.data.models.CustomField
import com.qualafen.passwordmanager.data.models.EntryType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ImportFormatTest {

    @Test
    fun csvFindsHeaderKeepsQuotedCellsAndInfersTypes() {
        // A non-header line comes before the real header, so parse must find the header row rather
        // than take the first line. A quoted name contains a comma, and quoted notes span two
        // lines.
        val csv = "2024-01-01,3\n" +
            "name,username,password,url,notes,totp,pin,cardnumber\n" +
            "\"Mail, personal\",alice, pw1 ,https://mail.example,\"line one\nline two\"," +
            "otpauth://totp/Mail:alice?secret=JBFHX9CSUMMI2IFV&issuer=Mail,1234,\n" +
            "Visa,,,,,,,4111111111111111\n" +
            "Memo,,,,just a note,,,\n"

        val r = ImportFormat.parse(csv)

        assertEquals("csv", r.sourceFormat)
        // Of the eight header columns, seven are detected and pin is the one turned into a custom
        // field.
        assertEquals(7, r.detectedColumns)
        assertEquals(1, r.customFieldColumns)
        val (mail, visa, memo) = r.entries.map { it.formData }
        assertEquals("Mail, personal", mail.name)
        // The spaces around pw1 must survive, so password cells are not trimmed.
        assertEquals(" pw1 ", mail.password)
        assertEquals("line one\nline two", mail.notes)
        // Only the secret parameter is kept from the otpauth URI.
        assertEquals("JBFHX9CSUMMI2IFV", mail.totpSecret)
        assertEquals(listOf(CustomField("pin", "1234", true)), mail.customFields)
        // The card number makes Visa a credit card, and notes alone make Memo a secure note.
        assertEquals(
            listOf(EntryType.LOGIN, EntryType.CREDIT_CARD, EntryType.SECURE_NOTE),
            listOf(mail.entryType, visa.entryType, memo.entryType)
        )
        assertTrue(r.warnings.any { "unrecognized column" in it })
    }

    @Test
    fun genericJsonKeepsPasswordSpacesAndTypesBankAccounts() {
        // title and type are generic key names: title fills the name and "Bank Account" must map
        // to BANK_ACCOUNT.
        val json = """[{"title":"Savings","type":"Bank Account","password":" pw "}]"""

        val bank = ImportFormat.parse(json).entries.single().formData

        assertEquals(" pw ", bank.password)
        assertEquals(EntryType.BANK_ACCOUNT, bank.entryType)
    }

    @Test
    fun nativeJsonKeepsFoldersFlagsAndFallsBackToLogin() {
        val json = """{"format":"securevault","folders":[{"path":"Work"}],"entries":[
            {"name":"Git","entryType":"ssh_key","password":"p","folderPath":"Work","isFavorite":true,
             "tags":["dev"],"customFields":[{"label":"host","value":"h","hidden":true}]},
            {"name":"Bare"}]}"""

        val r = ImportFormat.parse(json)

        assertEquals("securevault", r.sourceFormat)
        assertEquals(listOf("Work"), r.folderPaths)
        val (git, bare) = r.entries
        assertEquals("Work", git.folderPath)
        assertEquals(EntryType.SSH_KEY, git.formData.entryType)
        assertTrue(git.formData.isFavorite)
        assertEquals(listOf(CustomField("host", "h", true)), git.formData.customFields)
        // Bare has no entryType, so it falls back to LOGIN.
        assertEquals(EntryType.LOGIN, bare.formData.entryType)
        // typeBreakdown counts entries per type, here one each.
        assertEquals(mapOf(EntryType.SSH_KEY to 1, EntryType.LOGIN to 1), r.typeBreakdown)
    }
}
