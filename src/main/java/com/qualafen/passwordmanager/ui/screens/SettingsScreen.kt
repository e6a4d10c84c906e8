/*
 * Renders the settings screen as one scrollable column of titled groups of tappable rows, and
 * hosts the dialog for changing the master password. SettingsContent collects the auth and update
 * state flows and builds every group from the same three helpers: a header, a card, and a row.
 * Navigation rows call the callbacks passed in by the caller, and the Build row drives
 * UpdateViewModel according to the current UpdateState. A local flag opens the password dialog,
 * which checks its input locally and then hands the vault's current entries to
 * AuthViewModel.changePassword. The dialog clears its busy state in both the success and error
 * callbacks.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualafen.passwordmanager.BuildConfig
import com.qualafen.passwordmanager.ui.components.SVButton
import com.qualafen.passwordmanager.ui.components.SVButtonSize
import com.qualafen.passwordmanager.ui.components.SVButtonVariant
import com.qualafen.passwordmanager.ui.components.SVField
import com.qualafen.passwordmanager.ui.components.SVStrengthBar
import com.qualafen.passwordmanager.ui.components.scorePassword
import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.SVDanger
import com.qualafen.passwordmanager.ui.theme.SVPrimary
import com.qualafen.passwordmanager.ui.theme.SVPrimaryLight
import com.qualafen.passwordmanager.viewmodel.AuthState
import com.qualafen.passwordmanager.viewmodel.AuthViewModel
import com.qualafen.passwordmanager.viewmodel.UpdateState
import com.qualafen.passwordmanager.viewmodel.UpdateViewModel
import com.qualafen.passwordmanager.viewmodel.VaultViewModel

/**
 * onFolders and onImport default to empty lambdas, which are still non-null. Their rows therefore
 * still show a chevron and respond to taps, but a tap does nothing.
 */
@Composable
fun SettingsContent(
    email: String,
    authViewModel: AuthViewModel,
    vaultViewModel: VaultViewModel,
    updateViewModel: UpdateViewModel,
    onTrash: () -> Unit,
    onSharing: () -> Unit,
    onActivity: () -> Unit,
    onFolders: () -> Unit = {},
    onImport: () -> Unit = {},
) {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    // collectAsState recomposes this screen whenever the auth or update flow emits. Both values
    // are read below: authState gates the dialog and updateState sets the Build row's subtitle and
    // tap action.
    val authState by authViewModel.state.collectAsState()
    val updateState by updateViewModel.state.collectAsState()
    // The flag is held with remember, so it survives recomposition but not the recreation of the
    // activity.
    var showChangePw by remember { mutableStateOf(false) }

    // The bottom padding comes after verticalScroll, so it adds 80dp of empty space at the end of
    // the scrolled content instead of shrinking the visible area.
    Column(
        Modifier
            .fillMaxSize()
            .background(palette.bg)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 80.dp),
    ) {
        Column(Modifier.padding(16.dp, 12.dp)) {
            Text("Settings", color = palette.text, fontSize = 26.sp, fontFamily = fonts.display)
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .background(palette.card, RoundedCornerShape(14.dp))
                .border(1.dp, palette.border, RoundedCornerShape(14.dp))
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(40.dp)
                    .background(SVPrimary, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the first character of the email in upper case, or '?' when the email is
                // empty. For example, "bob@x" gives "B".
                Text(
                    (email.firstOrNull()?.uppercaseChar() ?: '?').toString(),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontFamily = fonts.display,
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the 40dp avatar and the
            // spacer.
            Column(Modifier.weight(1f)) {
                Text(email, color = palette.text, fontSize = 14.sp, fontFamily = fonts.ui)
                Text(
                    "self-hosted",
                    color = palette.text3,
                    fontSize = 11.sp,
                    fontFamily = fonts.mono,
                )
            }
        }
        Spacer(Modifier.height(14.dp))

        SectionHeader("Vault")
        SectionCard {
            SettingsRow(Icons.Outlined.Folder, "Folders", "organize entries into a tree", onClick = onFolders)
            SettingsRow(Icons.Outlined.History, "Activity log", "audit trail · 90 day retention", onClick = onActivity)
            SettingsRow(Icons.Outlined.GroupAdd, "Shared with you", "incoming shares from other users", onClick = onSharing)
            SettingsRow(Icons.Rounded.DeleteOutline, "Trash", "soft-deleted entries · auto-purge after 30 days", last = true, onClick = onTrash)
        }

        Spacer(Modifier.height(14.dp))
        SectionHeader("Data")
        SectionCard {
            SettingsRow(
                Icons.Outlined.Upload,
                "Import",
                "bring entries from another vault (JSON / CSV)",
                last = true,
                onClick = onImport,
            )
        }

        Spacer(Modifier.height(14.dp))
        SectionHeader("Security")
        SectionCard {
            // This row has no onClick, so it shows no chevron and ignores taps. Its subtitle is
            // fixed text.
            SettingsRow(Icons.Outlined.Schedule, "Auto-lock", "after 1 minute · on background")
            SettingsRow(Icons.Outlined.Key, "Change master password", "re-encrypts all entries with the new key", last = true, onClick = { showChangePw = true })
        }

        Spacer(Modifier.height(14.dp))
        SectionHeader("App")
        SectionCard {
            // Maps each update state to a subtitle. For Downloading with progress 0.456, the text
            // is (45.6).toInt(), giving "downloading 45%". take(7) cuts the version or SHA to at
            // most seven characters. The else branch covers any other state and shows the built-in
            // SHA and build time.
            val buildSub = when (val u = updateState) {
                is UpdateState.Checking -> "checking for updates…"
                is UpdateState.UpToDate -> "up to date · v ${u.current.take(7)}"
                is UpdateState.Available -> "v ${u.remote.versionName} available · tap to download"
                is UpdateState.Downloading -> "downloading ${(u.progress * 100).toInt()}%"
                is UpdateState.Ready -> "ready · tap to install"
                is UpdateState.Error -> "update failed: ${u.message}"
                else -> "v ${BuildConfig.GIT_SHA.take(7)} · ${BuildConfig.BUILD_TIME}"
            }
            // Reads updateState when the row is tapped, not when it is composed. Available starts
            // a download and Ready installs the update. Taps are ignored during Checking and
            // Downloading, so a second request does not start. Every other state, including
            // UpToDate and Error, starts a new check.
            SettingsRow(Icons.Outlined.Refresh, "Build", buildSub, onClick = {
                when (updateState) {
                    is UpdateState.Available -> updateViewModel.download()
                    is UpdateState.Ready -> updateViewModel.install()
                    is UpdateState.Checking, is UpdateState.Downloading -> Unit
                    else -> updateViewModel.checkForUpdates()
                }
            })
            // Static label with no tap action. The subtitle is literal text and is not read from
            // any client.
            SettingsRow(Icons.Outlined.Cloud, "Backend", "RetrofitClient base URL")
            // Sign out is the only row with danger set, so its icon and label use SVDanger.
            SettingsRow(Icons.Outlined.Logout, "Sign out", danger = true, last = true, onClick = { authViewModel.logout() })
        }

        Spacer(Modifier.height(20.dp))
    }

    // The dialog sits outside the Column, so scrolling never moves it. The flag is not reset when
    // auth is not Unlocked, so nothing shows then, and the dialog reappears if the state returns
    // to Unlocked while the flag is still true.
    if (showChangePw) {
        if (authState is AuthState.Unlocked) {
            ChangePasswordDialog(
                onDismiss = { showChangePw = false },
                authViewModel = authViewModel,
                vaultViewModel = vaultViewModel,
            )
        }
    }
}

/**
 * Section titles are upper-cased here, so callers pass them in normal case.
 */
@Composable private fun SectionHeader(title: String) {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    Text(
        title.uppercase(),
        color = palette.text3,
        fontSize = 11.sp,
        fontFamily = fonts.mono,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
    )
}

/**
 * Draws the rounded, bordered card around a group of rows. The dividers between rows come from
 * SettingsRow, not from this card.
 */
@Composable private fun SectionCard(content: @Composable () -> Unit) {
    val palette = LocalSVPalette.current
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .background(palette.card, RoundedCornerShape(14.dp))
            .border(1.dp, palette.border, RoundedCornerShape(14.dp)),
    ) { content() }
}

/**
 * A row is tappable and shows a chevron only when onClick is non-null. The last row of a card
 * passes last = true so that no divider is drawn below it. danger swaps the accent color from
 * SVPrimaryLight to SVDanger.
 */
@Composable private fun SettingsRow(
    icon: ImageVector,
    label: String,
    sub: String? = null,
    danger: Boolean = false,
    last: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .let { if (onClick != null) it.clickable(onClick = onClick) else it }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val accent = if (danger) SVDanger else SVPrimaryLight
            Box(
                Modifier
                    .size(32.dp)
                    .background(accent.copy(alpha = 0.12f), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, null, Modifier.size(16.dp), tint = accent)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(label, color = if (danger) SVDanger else palette.text, fontSize = 14.sp, fontFamily = fonts.ui)
                if (sub != null) {
                    // The subtitle is limited to one line, so long text such as an update error is
                    // cut off.
                    Text(sub, color = palette.text3, fontSize = 11.sp, fontFamily = fonts.mono, maxLines = 1)
                }
            }
            if (onClick != null) {
                Icon(Icons.Outlined.ChevronRight, null, tint = palette.text3)
            }
        }
        // A 1dp divider in the border color separates this row from the next one.
        if (!last) Box(Modifier.fillMaxWidth().height(1.dp).background(palette.border))
    }
}

/**
 * The three password fields, the error text and the busy flag are all held with remember inside
 * the dialog. They are discarded when the dialog leaves composition, for example after a
 * successful change sets the flag in SettingsContent to false.
 */
@Composable private fun ChangePasswordDialog(
    onDismiss: () -> Unit,
    authViewModel: AuthViewModel,
    vaultViewModel: VaultViewModel,
) {
    val palette = LocalSVPalette.current
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Vault state is collected so that a tap on Change passes the entries that are loaded at that
    // moment.
    val vaultState by vaultViewModel.state.collectAsState()
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            SVButton(
                text = if (busy) "Working…" else "Change",
                onClick = {
                    if (next.length < 12) error = "Min 12 chars"
                    else if (next != confirm) error = "Passwords don't match"
                    else {
                        // This branch is reached only after the new password has at least 12
                        // characters and matches the confirmation, checked in that order. For
                        // example, a 5-character password that differs from the confirmation
                        // reports "Min 12 chars". The current password is not checked here.
                        // Setting busy disables the Change button and changes its label to
                        // "Working…".
                        busy = true
                        // Both callbacks clear busy. Success calls onDismiss, which closes the
                        // dialog. An error stores the returned message so it shows below the
                        // fields and re-enables the button.
                        authViewModel.changePassword(
                            currentPassword = current,
                            newPassword = next,
                            liveEntries = vaultState.entries,
                            onSuccess = { busy = false; onDismiss() },
                            onError = { busy = false; error = it },
                        )
                    }
                },
                size = SVButtonSize.Sm,
                enabled = !busy,
            )
        },
        dismissButton = { SVButton(text = "Cancel", onClick = onDismiss, variant = SVButtonVariant.Secondary, size = SVButtonSize.Sm) },
        title = { Text("Change master password") },
        text = {
            Column {
                // PasswordVisualTransformation masks the characters on screen, while the state
                // keeps the plain text that is sent to changePassword.
                SVField(value = current, onValueChange = { current = it }, label = "Current password", visualTransformation = PasswordVisualTransformation())
                Spacer(Modifier.height(10.dp))
                SVField(value = next, onValueChange = { next = it }, label = "New password", visualTransformation = PasswordVisualTransformation())
                // The strength bar appears only once the new password is non-empty and is
                // recomputed by scorePassword on every keystroke.
                if (next.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    SVStrengthBar(scorePassword(next))
                }
                Spacer(Modifier.height(10.dp))
                SVField(value = confirm, onValueChange = { confirm = it }, label = "Confirm new", visualTransformation = PasswordVisualTransformation())
                // error is never reset to null, so a message stays visible until a later failure
                // replaces it or the dialog closes.
                error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = SVDanger, fontSize = 12.sp) }
            }
        },
        containerColor = palette.panel,
    )
}
