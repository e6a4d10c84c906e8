package com.qualafen.passwordmanager.viewmodel

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.qualafen.passwordmanager.PASSWORD
import com.qualafen.passwordmanager.TestVault
import com.qualafen.passwordmanager.data.api.RetrofitClient
import com.qualafen.passwordmanager.data.models.DecryptedEntry
import com.qualafen.passwordmanager.data.models.EntryFormData
import com.qualafen.passwordmanager.data.models.EntryType
import com.qualafen.passwordmanager.data.models.FolderResponse
import com.qualafen.passwordmanager.data.repository.AuthRepository
import com.qualafen.passwordmanager.data.repository.FolderRepository
import com.qualafen.passwordmanager.utils.CryptoUtils
import javax.crypto.SecretKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
        TestVault.server
        runBlocking { AuthRepository(app).logout() }
    }

    /** Runs the main looper until [condition] holds; network results arrive from OkHttp threads. */
    private fun await(timeout: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun form(name: String, password: String = "pw-$name", folderId: String? = null) = EntryFormData(
        name, EntryType.LOGIN, "ann", password, "https://localhost", "", emptyMap(), "", emptyList(), emptyList(), false, folderId,
    )

    private fun authVm() = AuthViewModel(app).also { vm -> await { vm.state.value != AuthState.Loading } }

    private fun unlockedKey(vm: AuthViewModel): SecretKey {
        await { vm.state.value is AuthState.Unlocked || vm.error.value != null }
        return (vm.state.value as AuthState.Unlocked).key
    }

    private fun register(email: String = TestVault.email(), rememberMe: Boolean = true): SecretKey =
        unlockedKey(authVm().apply { register(email, PASSWORD, rememberMe) })

    private fun login(email: String, password: String = PASSWORD, rememberMe: Boolean = true): SecretKey =
        unlockedKey(authVm().apply { login(email, password, rememberMe) })

    private fun vault(key: SecretKey) = VaultViewModel().also { vm ->
        vm.load(key)
        await { !vm.state.value.isLoading }
    }

    private fun VaultViewModel.add(f: EntryFormData, key: SecretKey): DecryptedEntry {
        var done = false
        create(f, key) { done = true }
        await { done || state.value.error != null }
        return state.value.entries.first { it.name == f.name }
    }

    private fun ids(list: List<DecryptedEntry>) = list.map { it.id }.toSet()

    /** The view model's lists equal what a fresh load from the server gives. */
    private fun assertAgrees(vm: VaultViewModel, key: SecretKey) {
        val fresh = vault(key).state.value
        assertEquals(ids(fresh.entries), ids(vm.state.value.entries))
        assertEquals(ids(fresh.trash), ids(vm.state.value.trash))
    }

    /** J1 + J2: a registered vault's entry opens after a new sign-in in a new view model. */
    @Test fun registerCreateThenSignInOpensEntry() {
        val email = TestVault.email()
        val key = register(email)
        val created = vault(key).add(form("Mail", "s3cret!"), key)
        val opened = vault(login(email)).state.value
        assertNull(opened.error)
        assertEquals("s3cret!", opened.entries.single { it.id == created.id }.password)
    }

    @Test fun rememberMeRestoresLockedElseSignedOutAndWrongPasswordSetsError() {
        val email = TestVault.email()
        register(email, rememberMe = true)
        assertEquals(AuthState.Locked(email), authVm().state.value)
        login(email, rememberMe = false)
        assertEquals(AuthState.SignedOut, authVm().state.value)

        val vm = authVm().apply { login(email, "wrong password!", true) }
        await { vm.error.value != null }
        assertEquals(AuthState.SignedOut, vm.state.value)
    }

    @Test fun entriesMoveBetweenListAndTrashAsTheServerDoes() {
        val key = register()
        val vm = vault(key)
        val a = vm.add(form("A", "old-pass"), key)
        val b = vm.add(form("B"), key)
        assertAgrees(vm, key)

        var updated = false
        vm.update(a.id, form("A", "new-pass"), key) { updated = true }
        await { updated }
        assertEquals("new-pass", vm.state.value.entries.single { it.id == a.id }.password)
        assertEquals("new-pass", vault(key).state.value.entries.single { it.id == a.id }.password)
        assertEquals(listOf("old-pass"), runBlocking { vm.loadHistory(a.id, key) }.map { it.password })

        vm.softDelete(a.id)
        await { vm.state.value.trash.any { it.id == a.id } }
        assertAgrees(vm, key)
        vm.restore(a.id)
        await { vm.state.value.entries.any { it.id == a.id } }
        assertAgrees(vm, key)

        vm.softDelete(a.id)
        vm.softDelete(b.id)
        await { vm.state.value.trash.size == 2 }
        vm.permanentDelete(a.id)
        await { vm.state.value.trash.size == 1 }
        assertAgrees(vm, key)
        vm.emptyTrash()
        await { vm.state.value.trash.isEmpty() }
        assertAgrees(vm, key)
        assertTrue(vm.state.value.entries.isEmpty())
    }

    @Test fun keyVersion1EntryOpensAndBecomesVersion2OnEdit() {
        val key = register()
        val v1 = runBlocking {
            RetrofitClient.api.createPassword(CryptoUtils.encryptEntry(form("Old", "legacy"), key).copy(keyVersion = 1))
        }
        val vm = vault(key)
        val opened = vm.state.value.entries.single { it.id == v1.id }
        assertEquals(1 to "legacy", opened.keyVersion to opened.password)

        var done = false
        vm.update(v1.id, form("Old", "upgraded"), key) { done = true }
        await { done }
        val fresh = vault(key).state.value.entries.single { it.id == v1.id }
        assertEquals(2 to "upgraded", fresh.keyVersion to fresh.password)
    }

    @Test fun changePasswordReencryptsForTheNewKeyOnly() {
        val email = TestVault.email()
        val auth = authVm().apply { register(email, PASSWORD, true) }
        val oldKey = unlockedKey(auth)
        val vm = vault(oldKey)
        vm.add(form("A"), oldKey); vm.add(form("B"), oldKey)

        var result: String? = null
        auth.changePassword(PASSWORD, "a brand new password", vm.state.value.entries, { result = "ok" }, { result = it })
        await { result != null }
        assertEquals("ok", result)

        val raw = runBlocking { RetrofitClient.api.getPasswords() }
        raw.forEach { e -> assertThrows(Exception::class.java) { CryptoUtils.unwrapEntryKeyForOwner(e.wrappedKey!!, e.wrappedKeyIv!!, oldKey) } }
        assertNotNull(vault(oldKey).state.value.error)

        val newKey = login(email, "a brand new password")
        assertEquals(setOf("pw-A", "pw-B"), vault(newKey).state.value.entries.map { it.password }.toSet())
        val wrong = authVm().apply { login(email, PASSWORD, true) }
        await { wrong.error.value != null }
    }

    @Test fun folderCascadeAndOrphanDeletesMatchTheServer() {
        val key = register()
        val fvm = FolderViewModel()
        fun folder(name: String, parent: String? = null): FolderResponse {
            var made: FolderResponse? = null
            fvm.create(name, parent) { made = it }
            await { made != null }
            return made!!
        }
        fun deleteAndCompare(id: String, mode: String) {
            fvm.delete(id, mode)
            await { fvm.state.value.folders.none { it.id == id } }
            assertEquals(runBlocking { FolderRepository().list() }.sortedBy { it.id }, fvm.state.value.folders.sortedBy { it.id })
        }
        val work = folder("Work"); val tax = folder("Tax", work.id)
        val home = folder("Home"); val bills = folder("Bills", home.id)
        val vm = vault(key)
        val inWork = vm.add(form("W", folderId = work.id), key)
        val inTax = vm.add(form("T", folderId = tax.id), key)
        val inHome = vm.add(form("H", folderId = home.id), key)

        deleteAndCompare(work.id, "cascade")
        assertTrue(fvm.state.value.folders.none { it.id == tax.id })
        val afterCascade = vault(key).state.value
        assertEquals(setOf(inWork.id, inTax.id), ids(afterCascade.trash))

        deleteAndCompare(home.id, "orphan")
        assertNull(fvm.state.value.folders.single { it.id == bills.id }.parentId)
        assertNull(vault(key).state.value.entries.single { it.id == inHome.id }.folderId)
    }
}
