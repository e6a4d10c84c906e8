package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualafen.passwordmanager.data.models.DecryptedEntry
import com.qualafen.passwordmanager.data.models.DecryptedHistoryEntry
import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.utils.CryptoUtils
import com.qualafen.passwordmanager.viewmodel.ActivityViewModel
import com.qualafen.passwordmanager.viewmodel.VaultViewModel

import javax.crypto.SecretKey

import kotlinx.coroutines.delay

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

    var showPw by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf<String?>(null) }
    // Placeholder until the first generated code replaces it.
    var totpSec by remember { mutableStateOf(30) }
    var totpCode by remember { mutableStateOf("------") }

    // History starts as an empty list and is reloaded whenever the entry id changes, so the
    // history section stays hidden until the load returns something.
    val history by produceState<List<DecryptedHistoryEntry>>(emptyList(), entry.id) {
        value = vaultViewModel.loadHistory(entry.id, encryptionKey)
    }

    // Record a "viewed" activity once per displayed entry.
    LaunchedEffect(entry.id) {
        activityVm.record("viewed", entry.id)
    }

    // Refresh the TOTP code and its remaining seconds every second.
    LaunchedEffect(entry.totpSecret) {
        // With no secret the loop never starts and the code stays at its "------" placeholder.
        if (entry.totpSecret.isEmpty()) return@LaunchedEffect
        while (true) {
            val r = CryptoUtils.generateTotp(entry.totpSecret)
            totpCode = r.code
            totpSec = r.secondsRemaining
            // Regenerating every second lets the countdown tick and the code roll over when its
            // time window ends.
            delay(1000)
        }
    }

    // Clear the "copied" hint after a short delay.
    LaunchedEffect(copied) {
        if (copied != null) {
            delay(1500)
            copied = null
        }
    }

    // Each copy records a "copied" activity, even when the same field is copied twice in a row.
    fun copy(label: String, value: String) {
        clipboard.setText(AnnotatedString(value))
        copied = label
        activityVm.record("copied", entry.id)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(palette.bg),
        contentPadding = PaddingValues(bottom = 32.dp),
    ) {
        item {
            EntryDetailHeader(entry, palette, fonts, onBack, onFavorite, onEdit, onDelete)
        }

        if (entry.totpSecret.isNotEmpty()) {
            item {
                TotpSection(totpSec, fonts, palette, totpCode, copied, clipboard, activityVm, entry) { l, v -> copy(l, v) }
            }
        }

        if (entry.username.isNotEmpty()) {
            item {
                UsernameSection(entry, clipboard, activityVm, copied) { l, v -> copy(l, v) }
            }
        }

        // The password row is always shown, even when empty; the other sections appear only when
        // they have content.
        item {
            PasswordSection(entry, showPw, { showPw = it }, clipboard, activityVm, copied, palette) { l, v -> copy(l, v) }
        }

        if (entry.url.isNotEmpty()) {
            item {
                UrlSection(entry, clipboard, activityVm, copied, uriHandler, palette) { l, v -> copy(l, v) }
            }
        }

        if (entry.notes.isNotEmpty()) {
            item { NotesSection(entry) }
        }

        if (entry.customFields.isNotEmpty()) {
            item { CustomFieldsSection(palette, fonts, entry) }
        }

        if (history.isNotEmpty()) {
            item { HistorySection(palette, fonts, history) }
        }

        item { FooterSection(entry, palette, fonts) }
    }
}

@Composable
private fun FieldDetailRow(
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
            trailing?.invoke()
            // A null onCopy hides the copy button entirely.
            onCopy?.let {
                IconButton(onClick = it) {
                    Icon(
                        Icons.Outlined.ContentCopy,
                        null,
                        modifier = Modifier.size(16.dp),
                        tint = if (copied) palette.text else palette.text3,
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            value.ifEmpty { "—" },
            color = palette.text,
            fontSize = 14.sp,
            fontFamily = fonts.mono,
            maxLines = if (multiline) Int.MAX_VALUE else 2,
        )
        extra?.let {
            Spacer(Modifier.height(8.dp))
            it()
        }
    }
}
