/*
 * Renders one decrypted vault entry as a scrolling column of cards: a header with actions,
 * optional TOTP, username, URL, notes, custom fields and history sections, the password card and a
 * footer. EntryDetailContent owns the screen state (password visibility, the key of the last
 * copied field, the TOTP code and its countdown) and passes those MutableState holders down to the
 * section composables. Every copy action shown here goes through copyEntryField, which fills the
 * clipboard, sets the shared copied key and logs a "copied" activity; a LaunchedEffect then clears
 * the key after 1.5 seconds. The field cards are drawn by FieldDetailRow, a labelled card with
 * optional trailing, copy and extra slots.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualafen.passwordmanager.data.models.DecryptedEntry
import com.qualafen.passwordmanager.data.models.DecryptedHistoryEntry
import com.qualafen.passwordmanager.ui.components.SVEntryIcon
import com.qualafen.passwordmanager.ui.components.SVTag
import com.qualafen.passwordmanager.ui.components.tagColor
import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.SVFonts
import com.qualafen.passwordmanager.ui.theme.SVPalette
import com.qualafen.passwordmanager.utils.CryptoUtils
import com.qualafen.passwordmanager.viewmodel.ActivityViewModel
import com.qualafen.passwordmanager.viewmodel.VaultViewModel

import javax.crypto.SecretKey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Entry point for the detail view; navigation and mutations are left to the callbacks, while
 * activity logging and history loading go straight to the two view models.
 */
@Composable
fun EntryDetailContent(
    entry: DecryptedEntry,
    encryptionKey: SecretKey,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onFavorite: () -> Unit,
    vaultViewModel: VaultViewModel,
    activityVm: ActivityViewModel,
) {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    val clipboard = LocalClipboardManager.current
    val uriHandler = LocalUriHandler.current

    // Starts false, so the password is masked whenever the screen enters composition; remember
    // keeps the choice across recompositions only.
    val showPw = remember { mutableStateOf(false) }
    // Holds the key string of the most recently copied field, or null; each row compares it with
    // its own key to tint its copy icon.
    val copied = remember { mutableStateOf<String?>(null) }
    // Placeholder values shown until the first TOTP tick replaces them; they stay unused when the
    // entry has no secret.
    val totpSec = remember { mutableStateOf(30) }
    val totpCode = remember { mutableStateOf("------") }

    // History starts as an empty list and is reloaded whenever the entry id or its last edit
    // changes, so a save from the edit sheet shows the earlier version at once.
    val history by produceState<List<DecryptedHistoryEntry>>(emptyList(), entry.id, entry.updatedAt) {
        // Main, so the value is set on the main thread whatever dispatcher runs the composition.
        value = withContext(Dispatchers.Main) { vaultViewModel.loadHistory(entry.id, encryptionKey) }
    }

    // Record a "viewed" activity once per displayed entry.
    LaunchedEffect(entry.id) {
        activityVm.record("viewed", entry.id)
    }

    // Refresh the TOTP code and its remaining seconds every second.
    LaunchedEffect(entry.totpSecret) {
        // With no secret the effect ends at once; keying on totpSecret means a changed secret
        // cancels the running loop and starts a new one.
        if (entry.totpSecret.isEmpty()) return@LaunchedEffect
        while (true) {
            // Regenerating every second instead of waiting for the period boundary keeps the shown
            // code at most about one second behind a rollover.
            val r = CryptoUtils.generateTotp(entry.totpSecret)
            totpCode.value = r.code
            totpSec.value = r.secondsRemaining
            // delay is cancellable, so the endless loop stops when the entry leaves composition or
            // the key changes.
            delay(1000)
        }
    }

    // Clear the "copied" hint after a short delay.
    LaunchedEffect(copied.value) {
        // Keyed on the value, so copying a different field restarts the 1.5 s timer; copying the
        // same field again while the hint is showing sets an equal value, which does not restart
        // the effect.
        if (copied.value != null) {
            delay(1500)
            copied.value = null
        }
    }

    // Item order fixes the on-screen order; only the header, password and footer items are added
    // unconditionally.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(palette.bg),
        contentPadding = PaddingValues(bottom = 32.dp),
    ) {
        item {
            EntryDetailHeader(entry, palette, fonts, onBack, onFavorite, onEdit, onDelete)
        }

        if (entry.totpSecret.isNotEmpty()) {
            item {
                // The section call returns a function that is then invoked with this item scope as
                // its receiver.
                TotpSection(totpSec, fonts, palette, totpCode, copied, clipboard, activityVm, entry)(this)
            }
        }

        if (entry.username.isNotEmpty()) {
            item {
                UsernameSection(entry, clipboard, activityVm, copied)(this)
            }
        }

        // The password card is added even when the password is empty; FieldDetailRow then shows a
        // dash in both masked and revealed modes.
        item {
            PasswordSection(entry, showPw, clipboard, activityVm, copied, palette)
        }

        if (entry.url.isNotEmpty()) {
            item {
                UrlSection(entry, clipboard, activityVm, copied, uriHandler, palette)
            }
        }

        if (entry.notes.isNotEmpty()) {
            item { NotesSection(entry) }
        }

        if (entry.customFields.isNotEmpty()) {
            item { CustomFieldsSection(entry, palette, fonts) }
        }

        // History starts empty, so this item appears only after produceState delivers a non-empty
        // list.
        if (history.isNotEmpty()) {
            item { HistorySection(palette, fonts, history) }
        }

        item { FooterSection(entry, palette, fonts) }
    }
}

/**
 * Shared copy handler: the value goes to the clipboard as plain text, the key drives the copied
 * hint, and every copy is recorded against the entry id.
 */
internal fun copyEntryField(
    clipboard: ClipboardManager,
    activityVm: ActivityViewModel,
    entry: DecryptedEntry,
    copied: MutableState<String?>,
    key: String,
    value: String,
) {
    // The caller passes the real value, so a masked password is still copied in full.
    clipboard.setText(AnnotatedString(value))
    copied.value = key
    activityVm.record("copied", entry.id)
}

@Composable
private fun EntryDetailHeader(
    entry: DecryptedEntry,
    palette: SVPalette,
    fonts: SVFonts,
    onBack: () -> Unit,
    onFavorite: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // The first row holds navigation and entry actions, and the second holds the icon and titles.
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { EntryDetailBackIcon(palette)() }
            // The weighted spacer pushes the favourite, edit and delete buttons to the right edge.
            Spacer(Modifier.weight(1f))
            IconButton(onFavorite) { EntryDetailFavoriteIcon(entry, palette)() }
            IconButton(onEdit) { EntryDetailEditIcon(palette)() }
            IconButton(onDelete) { EntryDetailDeleteIcon(palette)() }
        }
        Row(Modifier.padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            SVEntryIcon(entry.name, size = 48.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(entry.name, color = palette.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = fonts.display)
                Text(entry.entryType.label, color = palette.text3, fontSize = 12.sp, fontFamily = fonts.mono)
            }
        }
        // The tag row is skipped entirely for untagged entries, so no empty padding is left
        // behind.
        if (entry.tags.isNotEmpty()) {
            Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                entry.tags.forEach { SVTag(it, tagColor(it)) }
            }
        }
    }
}

@Composable
private fun PasswordSection(
    entry: DecryptedEntry,
    showPw: MutableState<Boolean>,
    clipboard: ClipboardManager,
    activityVm: ActivityViewModel,
    copied: MutableState<String?>,
    palette: SVPalette,
) {
    // The mask length is min(length, 20): an 8-character password shows 8 bullets, and a
    // 32-character one shows 20. The copy key "p" ties this row to the shared copied state, and
    // the trailing button flips showPw.
    FieldDetailRow(
        label = "Password",
        value = if (showPw.value) entry.password else "•".repeat(entry.password.length.coerceAtMost(20)),
        onCopy = { copyEntryField(clipboard, activityVm, entry, copied, "p", entry.password) },
        copied = copied.value == "p",
        trailing = { IconButton({ showPw.value = !showPw.value }) { PasswordVisibilityIcon(palette, showPw)() } },
    )
}

@Composable
private fun UrlSection(
    entry: DecryptedEntry,
    clipboard: ClipboardManager,
    activityVm: ActivityViewModel,
    copied: MutableState<String?>,
    uriHandler: UriHandler,
    palette: SVPalette,
) {
    // The open button passes entry.url unchanged to the platform UriHandler; copying uses the key
    // "url".
    FieldDetailRow(
        label = "URL",
        value = entry.url,
        onCopy = { copyEntryField(clipboard, activityVm, entry, copied, "url", entry.url) },
        copied = copied.value == "url",
        trailing = {
            IconButton({ uriHandler.openUri(entry.url) }) {
                Icon(Icons.AutoMirrored.Outlined.OpenInNew, "Open", Modifier.size(16.dp), tint = palette.text3)
            }
        },
    )
}

@Composable
private fun NotesSection(entry: DecryptedEntry) {
    // Notes get no copy button and an unlimited line count, so long notes wrap fully instead of
    // being cut at two lines.
    FieldDetailRow(label = "Notes", value = entry.notes, onCopy = null, copied = false, multiline = true)
}

/**
 * Reads palette and fonts from composition locals rather than parameters, so it can be called from
 * other sections without threading the theme through.
 */
@Composable
internal fun FieldDetailRow(
    label: String,
    value: String,
    onCopy: (() -> Unit)?,
    copied: Boolean,
    trailing: (@Composable () -> Unit)? = null,
    extra: (@Composable () -> Unit)? = null,
    multiline: Boolean = false,
) {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    // The first padding sits outside the background and border, giving the gap between cards; the
    // final 14.dp padding is applied inside the border around the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .background(palette.card, RoundedCornerShape(12.dp))
            .border(1.dp, palette.border, RoundedCornerShape(12.dp))
            .padding(14.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                label.uppercase(),
                color = palette.text3,
                fontSize = 11.sp,
                fontFamily = fonts.mono,
                letterSpacing = 0.4.sp,
                modifier = Modifier.weight(1f),
            )
            // The trailing slot is drawn before the copy button, so reveal and open icons sit to
            // the left of copy.
            trailing?.invoke()
            // A null onCopy removes the copy button entirely, and copied only changes the icon
            // tint.
            onCopy?.let {
                IconButton(onClick = it) {
                    Icon(
                        Icons.Outlined.ContentCopy,
                        "Copy",
                        modifier = Modifier.size(16.dp),
                        tint = if (copied) palette.text else palette.text3,
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // An empty value is shown as an em dash; single-line rows are capped at 2 lines, and
        // multiline rows use Int.MAX_VALUE.
        Text(
            value.ifEmpty { "—" },
            color = palette.text,
            fontSize = 14.sp,
            fontFamily = fonts.mono,
            maxLines = if (multiline) Int.MAX_VALUE else 2,
        )
        // Optional content below the value, preceded by an 8.dp gap only when present.
        extra?.let {
            Spacer(Modifier.height(8.dp))
            it()
        }
    }
}
