/*
 * Runs the app's view models and repositories against the stub vault server without any UI. Each
 * test starts with no stored session and registers a fresh user through AuthViewModel to get the
 * master key. It then drives VaultViewModel or FolderViewModel and compares the result with what
 * the server returns through RetrofitClient or FolderRepository. Results arrive on OkHttp threads
 * and reach the view models through the main looper, so every wait goes through await.
 */
package com.qualafen.passwordmanager.viewmodel

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.qualafen.passwordmanager.PASSWORD
import com.qualafen.passwordmanager.TestVault
import com.qualafen.passwordmanager.data.api.RetrofitClient
import com.qualafen.passwordmanager.data.models.EntryFormData
import com.qualafen.passwordmanager.data.models.EntryType
import com.qualafen.passwordmanager.data.models.FolderResponse
import com.qualafen.passwordmanager.data.repository.AuthRepository
import com.qualafen.passwordmanager.data.repository.FolderRepository
import com.qualafen.passwordmanager.utils.CryptoUtils
import javax.crypto.SecretKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The data layer (view models, repositories, Retrofit) against the in-process stub vault server. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun cleanSession() {
        // Touching TestVault.server starts the shared server before the first request, and logout
        // clears any session a previous test left.
        TestVault.server
        runBlocking { AuthRepository(app).logout() }
    }

    /** Runs the main looper until [condition] holds; network results arrive from OkHttp threads. */
    private fun await(timeout: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (true) {
            // idle() runs work posted to the main thread, so callbacks delivered from network
            // threads can update view model state before the condition is read.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // Past the deadline, check throws IllegalStateException with "timed out".
            check(System.currentTimeMillis() < end) { "timed out" }
            // The short sleep gives the network threads time to post results before the next idle.
            Thread.sleep(10)
        }
    }

    private fun form(name: String, password: String = "pw-$name") = EntryFormData(
        name, EntryType.LOGIN, "ann", password, "https://localhost", "", emptyMap(), "", emptyList(), emptyList(), false,
    )

    /**
     * A new AuthViewModel starts in Loading; waiting past that state means its startup session
     * check is done.
     */
    private fun authVm() = AuthViewModel(app).also { vm -> await { vm.state.value != AuthState.Loading } }

    private fun unlockedKey(vm: AuthViewModel): SecretKey {
        // An error also ends the wait, so a failed registration fails fast, as a
        // ClassCastException from the cast below, instead of waiting out the timeout.
        await { vm.state.value is AuthState.Unlocked || vm.error.value != null }
        return (vm.state.value as AuthState.Unlocked).key
    }

    /**
     * TestVault.email() gives each call a new address, so repeated registrations never clash on
     * the shared server.
     */
    private fun register(): SecretKey = unlockedKey(authVm().apply { register(TestVault.email(), PASSWORD, true) })

    private fun vault(key: SecretKey) = VaultViewModel().also { vm ->
        vm.load(key)
        // Loading counts as finished once isLoading turns false after load starts.
        await { !vm.state.value.isLoading }
    }

    private fun VaultViewModel.add(f: EntryFormData, key: SecretKey) {
        var done = false
        // Adds run one after another: the completion callback sets done, and await blocks until it
        // runs.
        create(f, key) { done = true }
        await { done }
    }

    @Test fun keyVersion1EntryOpensAndBecomesVersion2OnEdit() {
        val key = register()
        val v1 = runBlocking {
            // Writes the entry straight to the API, encrypted with the master key itself and
            // marked keyVersion 1, so the repository's per-entry key wrapping is bypassed.
            RetrofitClient.api.createPassword(CryptoUtils.encryptEntry(form("Old", "legacy"), key).copy(keyVersion = 1))
        }
        val vm = vault(key)
        val opened = vm.state.value.entries.single { it.id == v1.id }
        // The view model must still decrypt the version 1 entry and report its version.
        assertEquals(1 to "legacy", opened.keyVersion to opened.password)

        var done = false
        vm.update(v1.id, form("Old", "upgraded"), key) { done = true }
        await { done }
        // A new view model reloads from the server, so the assertion sees the stored row rather
        // than cached state.
        val fresh = vault(key).state.value.entries.single { it.id == v1.id }
        assertEquals(2 to "upgraded", fresh.keyVersion to fresh.password)
    }

    /** After the change no stored entry key unwraps under the old master key. */
    @Test fun changePasswordRewrapsEveryEntryKey() {
        val auth = authVm().apply { register(TestVault.email(), PASSWORD, true) }
        val oldKey = unlockedKey(auth)
        val vm = vault(oldKey)
        vm.add(form("A"), oldKey); vm.add(form("B"), oldKey)

        var result: String? = null
        // The loaded entries are passed in so each key can be rewrapped under the new password;
        // the callbacks record "ok" or the error message.
        auth.changePassword(PASSWORD, "a brand new password", vm.state.value.entries, { result = "ok" }, { result = it })
        await { result != null }
        assertEquals("ok", result)
        val raw = runBlocking { RetrofitClient.api.getPasswords() }
        assertEquals(2, raw.size)
        // Every stored wrapped key must fail to unwrap under the old master key.
        raw.forEach { e -> assertThrows(Exception::class.java) { CryptoUtils.unwrapEntryKeyForOwner(e.wrappedKey!!, e.wrappedKeyIv!!, oldKey) } }
    }

    @Test fun folderCascadeAndOrphanDeletesMatchTheServer() {
        register()
        val fvm = FolderViewModel()
        // Creates a folder through the view model and waits for its callback to hand back the
        // server's response.
        fun folder(name: String, parent: String? = null): FolderResponse {
            var made: FolderResponse? = null
            fvm.create(name, parent) { made = it }
            await { made != null }
            return made!!
        }
        fun deleteAndCompare(id: String, mode: String) {
            fvm.delete(id, mode)
            await { fvm.state.value.folders.none { it.id == id } }
            // The lists are sorted by id because the view model and the server need not list
            // folders in the same order.
            assertEquals(runBlocking { FolderRepository().list() }.sortedBy { it.id }, fvm.state.value.folders.sortedBy { it.id })
        }
        val work = folder("Work"); val tax = folder("Tax", work.id)
        val home = folder("Home"); val bills = folder("Bills", home.id)
        // Cascade on Work must also remove its subfolder Tax.
        deleteAndCompare(work.id, "cascade")
        assertTrue(fvm.state.value.folders.none { it.id == tax.id })
        // Orphan on Home must lift Bills to Home's own parent, which is the top level.
        deleteAndCompare(home.id, "orphan")
        assertNull(fvm.state.value.folders.single { it.id == bills.id }.parentId)
    }
}
