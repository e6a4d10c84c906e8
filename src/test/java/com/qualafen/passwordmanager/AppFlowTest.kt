package com.qualafen.passwordmanager

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.qualafen.passwordmanager.data.models.EntryFormData
import com.qualafen.passwordmanager.data.models.EntryType
import com.qualafen.passwordmanager.data.repository.AuthRepository
import com.qualafen.passwordmanager.data.repository.PasswordRepository
import com.qualafen.passwordmanager.utils.CryptoUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppFlowTest {
    @get:Rule val rule = createEmptyComposeRule()


    private fun tab(name: String) = rule.onNode(hasText(name) and hasClickAction()).performClick()

    private fun entry(name: String, password: String, favorite: Boolean = false) = EntryFormData(
        name, EntryType.LOGIN, name.lowercase().replace(' ', '.'), password, "", "", emptyMap(), "",
        emptyList(), emptyList(), favorite,
    )

    /** Stores entries for the signed-in account, encrypted with the key derived as the app does, then refreshes the list. */
    private fun seed(vararg entries: EntryFormData) {
        runBlocking {
            val st = AuthRepository(ApplicationProvider.getApplicationContext()).loadStoredSession()
            val key = CryptoUtils.deriveKey(PASSWORD, st.salt!!, st.iterations)
            entries.forEach { PasswordRepository().create(it, key) }
        }
        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.waitForText("${entries.size} entries", substring = true)
    }

    private fun unlock(password: String) {
        rule.typeInto(0, password)
        rule.onNodeWithText("Unlock").performClick()
    }

    /** A short or unconfirmed master password keeps Create disabled; a good one opens the empty vault. */
    @Test fun createVault() {
        launchApp()
        rule.waitForText("Welcome back.")
        rule.onNodeWithText("Create").performClick()
        rule.typeInto(0, TestVault.email()); rule.typeInto(1, "elevenchars"); rule.typeInto(2, "elevenchars")
        rule.onNodeWithText("Create vault").assertIsNotEnabled()
        rule.typeInto(1, PASSWORD); rule.typeInto(2, "")
        rule.onNodeWithText("Create vault").assertIsNotEnabled()
        rule.typeInto(2, PASSWORD)
        rule.onNodeWithText("Create vault").performClick()
        rule.waitForText("0 entries · unlocked")
        rule.waitForText("No entries")
    }

    /** Trusted sign-in, relaunch to the lock screen, wrong then right password, sign out. */
    @Test fun signInLockUnlockSignOut() {
        val email = TestVault.email()
        launchApp().use {
            rule.createVault(email)
            seed(entry("Alpha Mail", "Str0ng!Passw0rd#2024"))
        }
        launchApp().use {
            rule.signIn(email)
            rule.waitForText("Alpha Mail")
        }
        launchApp(clearSession = false).use {
            rule.waitForText("Vault locked")
            rule.onNodeWithText("Sign out instead").assertExists()
            unlock("not the password")
            rule.waitForText("Invalid email or password")
            unlock(PASSWORD)
            rule.waitForText("Alpha Mail")
            tab("Settings")
            rule.onNodeWithText("Sign out").performScrollTo().performClick()
            rule.waitForText("Welcome back.")
        }
        launchApp(clearSession = false).use { rule.waitForText("Welcome back.") }
    }

    /** Search and a smart filter narrow the list; audit lists the weak entry and the health score. */
    @Test fun findEntriesAndAudit() {
        launchApp()
        rule.createVault()
        seed(entry("Alpha Mail", "Str0ng!Passw0rd#2024", favorite = true), entry("Beta Bank", "password1"))
        rule.typeInto(0, "beta")
        rule.waitForGone("Alpha Mail"); rule.onNodeWithText("Beta Bank").assertExists()
        rule.typeInto(0, "")
        rule.onNodeWithText("Favorites").performClick()
        rule.waitForGone("Beta Bank"); rule.onNodeWithText("Alpha Mail").assertExists()
        rule.onNodeWithText("Weak").performClick()
        rule.waitForGone("Alpha Mail"); rule.onNodeWithText("Beta Bank").assertExists()
        tab("Audit")
        rule.waitForText("1 entries need attention.")
        rule.onNodeWithText("66").assertExists() // 1 - 1 problem / (2 entries × 1.5)
        rule.onNodeWithText("Beta Bank").assertExists()
    }

    /** A newly chosen length gives a password of that length, copied to the clipboard. */
    @Test fun generatorLength() {
        launchApp()
        rule.createVault()
        tab("Generate")
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(33f) }
        rule.onNodeWithText("33").assertExists()
        rule.onNodeWithText("Copy").performClick()
        rule.waitForIdle()
        val clip = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
        assertEquals(33, clip.primaryClip!!.getItemAt(0).text.length)
    }

    /** "Min 12 chars" for a short new password; after the change only the new password unlocks. */
    @Test fun changeMasterPassword() {
        val newPassword = "a brand new passphrase"
        launchApp()
        rule.createVault()
        seed(entry("Alpha Mail", "Str0ng!Passw0rd#2024"))
        tab("Settings")
        rule.onNodeWithText("Change master password").performScrollTo().performClick()
        rule.typeInto(0, PASSWORD); rule.typeInto(1, "short"); rule.typeInto(2, "short")
        rule.onNodeWithText("Change").performClick()
        rule.waitForText("Min 12 chars")
        rule.typeInto(1, newPassword); rule.typeInto(2, newPassword)
        rule.onNodeWithText("Change").performClick()
        rule.waitForGone("Confirm new".uppercase())
        tab("Vault")
        rule.onNodeWithContentDescription("Lock").performClick()
        rule.waitForText("Vault locked")
        unlock(PASSWORD)
        rule.waitForText("Invalid email or password")
        unlock(newPassword)
        rule.waitForText("Alpha Mail")
    }
}
