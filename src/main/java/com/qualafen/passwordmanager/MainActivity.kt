/*
 * Runs the app's single activity and picks what to show from the authentication state. App
 * collects AuthViewModel state and shows a plain background while loading, the sign-in screen when
 * signed out, the lock screen when locked, and MainShell once unlocked. MainShell gets the vault,
 * folder, activity, sharing and update view models and loads entries and folders for the session
 * key. It keeps navigation in local state: a bottom-bar section, an optional sub screen drawn in
 * place of the shell, the selected entry id, and the entry form sheet drawn over whatever is
 * showing. The session key is passed to the calls that load, create, update and show entries.
 */
package com.qualafen.passwordmanager

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

import com.qualafen.passwordmanager.data.models.DecryptedEntry
import com.qualafen.passwordmanager.data.models.EntryType
import com.qualafen.passwordmanager.ui.screens.ActivityContent
import com.qualafen.passwordmanager.ui.screens.AuditContent
import com.qualafen.passwordmanager.ui.screens.AuthScreen
import com.qualafen.passwordmanager.ui.screens.EntryDetailContent
import com.qualafen.passwordmanager.ui.screens.EntryFormSheet
import com.qualafen.passwordmanager.ui.screens.FoldersContent
import com.qualafen.passwordmanager.ui.screens.GeneratorContent
import com.qualafen.passwordmanager.ui.screens.ImportContent
import com.qualafen.passwordmanager.ui.screens.LockScreen
import com.qualafen.passwordmanager.ui.screens.SettingsContent
import com.qualafen.passwordmanager.ui.screens.SharingContent
import com.qualafen.passwordmanager.ui.screens.TrashScreen
import com.qualafen.passwordmanager.ui.screens.VaultAction
import com.qualafen.passwordmanager.ui.screens.VaultScreen
import com.qualafen.passwordmanager.ui.screens.VaultSection
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.PasswordManagerTheme
import com.qualafen.passwordmanager.viewmodel.ActivityViewModel
import com.qualafen.passwordmanager.viewmodel.AuthState
import com.qualafen.passwordmanager.viewmodel.AuthViewModel
import com.qualafen.passwordmanager.viewmodel.FolderViewModel
import com.qualafen.passwordmanager.viewmodel.ShareViewModel
import com.qualafen.passwordmanager.viewmodel.SmartFilter
import com.qualafen.passwordmanager.viewmodel.UpdateViewModel
import com.qualafen.passwordmanager.viewmodel.VaultViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole Compose tree, including every auth state screen, is composed inside
        // PasswordManagerTheme.
        setContent { PasswordManagerTheme { App() } }
    }
}

/** Screens opened over the main shell. */
private enum class SubScreen { Detail, Trash, Sharing, Activity, Folders, Import }

@Composable
private fun App() {
    val authVm: AuthViewModel = viewModel()
    val state by authVm.state.collectAsState()
    // state is a delegated property, so Kotlin cannot smart-cast it. Binding it to s lets the
    // Locked and Unlocked branches read s.email and the session.
    when (val s = state) {
        // While loading, only the palette background is drawn. Neither the auth screens nor the
        // vault appear until the state settles.
        AuthState.Loading -> Box(Modifier.fillMaxSize().background(LocalSVPalette.current.bg))
        AuthState.SignedOut -> AuthScreen(authVm)
        is AuthState.Locked -> LockScreen(s.email, authVm)
        is AuthState.Unlocked -> MainShell(s, authVm)
    }
}

@Composable
private fun MainShell(session: AuthState.Unlocked, authVm: AuthViewModel) {
    // viewModel() takes these from the activity's store, so the same instances are reused after a
    // lock and unlock. The remembered navigation state below is lost when MainShell leaves
    // composition, though, so it starts again at the Vault section.
    val vaultVm: VaultViewModel = viewModel()
    val folderVm: FolderViewModel = viewModel()
    val activityVm: ActivityViewModel = viewModel()
    val shareVm: ShareViewModel = viewModel()
    val updateVm: UpdateViewModel = viewModel()
    val key = session.key
    val vaultState by vaultVm.state.collectAsState()
    val folderState by folderVm.state.collectAsState()

    // Runs on the first composition and again whenever key changes, so a new session reloads
    // entries with the new key. The folder load does not take the key.
    LaunchedEffect(key) {
        vaultVm.load(key)
        folderVm.load()
    }

    var section by remember { mutableStateOf(VaultSection.Vault) }
    var sub by remember { mutableStateOf<SubScreen?>(null) }
    // Set when an entry is tapped in VaultScreen and read by the Detail branch to find that entry
    // in the current list.
    var selectedId by remember { mutableStateOf<String?>(null) }
    // The form sheet is open while showForm is set; editing holds the entry being edited, or null.
    var showForm by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<DecryptedEntry?>(null) }
    // filter, query and type are held here rather than in VaultScreen. VaultScreen leaves
    // composition whenever another section or a sub screen is shown, and this keeps the search and
    // filters when the user comes back.
    var filter by remember { mutableStateOf(SmartFilter.ALL) }
    var query by remember { mutableStateOf("") }
    var type by remember { mutableStateOf<EntryType?>(null) }

    // Back is intercepted only while a sub screen is open. It returns to whichever section was
    // showing, because section is left untouched. With no sub screen, back falls through to the
    // activity's default.
    BackHandler(sub != null) { sub = null }
    val back = { sub = null }
    // openForm(null) opens the sheet for a new entry, and openForm(entry) opens it to edit that
    // entry. editing is always set before the sheet shows, so an earlier value never leaks into a
    // new form.
    val openForm = { entry: DecryptedEntry? -> editing = entry; showForm = true }

    // A non-null sub replaces the whole shell, bottom bar included. The form sheet is composed
    // after this block, so it still draws on top of any sub screen.
    when (sub) {
        SubScreen.Detail -> {
            // The entry is looked up by id in the current list on each composition. After an edit
            // or a favourite toggle refreshes vaultState, the detail view shows the new values.
            val entry = vaultState.entries.find { it.id == selectedId }
            // An entry that left the list (deleted, or gone on reload) closes its detail.
            if (entry == null) LaunchedEffect(Unit) { sub = null }
            else EntryDetailContent(
                entry, key,
                onBack = back,
                onEdit = { openForm(entry) },
                onDelete = { vaultVm.softDelete(entry.id); sub = null },
                onFavorite = { vaultVm.toggleFavorite(entry, key) },
                vaultViewModel = vaultVm,
                activityVm = activityVm,
            )
        }
        SubScreen.Trash -> TrashScreen(vaultVm, back)
        SubScreen.Sharing -> {
            // The effect is keyed on Unit, so it runs each time this branch enters composition.
            // Sharing data is reloaded every time the screen is opened.
            LaunchedEffect(Unit) { shareVm.load() }
            SharingContent(shareVm, back)
        }
        SubScreen.Activity -> {
            // Same as Sharing: activity is reloaded on each visit to this screen.
            LaunchedEffect(Unit) { activityVm.load() }
            ActivityContent(activityVm, back)
        }
        SubScreen.Folders -> FoldersContent(back)
        // The trailing lambda reloads both entries and folders so imported items show up.
        // ImportContent decides when to call it.
        SubScreen.Import -> ImportContent(key, back) { vaultVm.load(key); folderVm.load() }
        // weight(1f) gives the content box all the height the bar does not use, which keeps the
        // NavigationBar pinned at the bottom.
        null -> Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) {
                when (section) {
                    // Tapping an entry sets selectedId and opens Detail in the same step, so
                    // Detail always has an id to look up.
                    VaultSection.Vault -> VaultScreen(
                        vaultState, filter, { filter = it }, query, { query = it }, type, { type = it },
                        selectedId, { selectedId = it; sub = SubScreen.Detail }, key,
                        onEntryAction = {
                            sub = when (it) {
                                // Only Sharing and Activity are mapped by name. Any other action
                                // opens Trash.
                                VaultAction.Sharing -> SubScreen.Sharing
                                VaultAction.Activity -> SubScreen.Activity
                                else -> SubScreen.Trash
                            }
                        },
                        onAddClick = { openForm(null) },
                        onSettingsClick = { section = VaultSection.Settings },
                        onLockClick = { authVm.lock() },
                        onRefresh = { vaultVm.load(key) },
                        viewModel = vaultVm,
                    )
                    // Audit reads the same vaultState as the vault list, so it reflects whatever
                    // entries were last loaded.
                    VaultSection.Audit -> AuditContent(vaultState)
                    VaultSection.Generate -> GeneratorContent()
                    // Each callback only sets sub. Because section stays Settings, backing out of
                    // those screens lands on Settings again.
                    VaultSection.Settings -> SettingsContent(
                        session.email, authVm, vaultVm, updateVm,
                        onTrash = { sub = SubScreen.Trash },
                        onSharing = { sub = SubScreen.Sharing },
                        onActivity = { sub = SubScreen.Activity },
                        onFolders = { sub = SubScreen.Folders },
                        onImport = { sub = SubScreen.Import },
                    )
                }
            }
            NavigationBar(containerColor = LocalSVPalette.current.panel) {
                // There is one bar item per VaultSection value, in declaration order. The label is
                // the enum name. The icon when has no else branch, so a new section will not
                // compile until it is given an icon.
                VaultSection.values().forEach { s ->
                    val icon = when (s) {
                        VaultSection.Vault -> Icons.Outlined.Lock
                        VaultSection.Audit -> Icons.Outlined.Shield
                        VaultSection.Generate -> Icons.Outlined.Key
                        VaultSection.Settings -> Icons.Outlined.Settings
                    }
                    NavigationBarItem(
                        selected = section == s,
                        onClick = { section = s },
                        icon = { Icon(icon, null) },
                        label = { Text(s.name) },
                    )
                }
            }
        }
    }

    if (showForm) {
        // editing is a delegated var, so it is copied into a val. That lets target.id smart-cast
        // in onSave, and that same value decides between create and update.
        val target = editing
        // The sheet is closed from the callback handed to create or update, not right after the
        // call, so it stays open until the view model invokes that callback.
        EntryFormSheet(
            initial = target,
            onDismiss = { showForm = false },
            onSave = { form ->
                if (target == null) vaultVm.create(form, key) { showForm = false }
                else vaultVm.update(target.id, form, key) { showForm = false }
            },
            folders = folderState.folders,
            folderPath = { folderVm.pathOf(it) },
        )
    }
}
