/*
 * Shows a sharing screen that reads a ShareViewModel's state and lists either its incoming or its
 * outgoing shares, picked by a local tab. SharingContent collects the state, chooses the list and
 * passes each share to ShareRow with callbacks that call the view model's accept or revoke with
 * that share's id. The refresh button calls load. ShareRow colours a badge from the share's state
 * string and offers at most one action button. The tab is held with remember only, so it goes back
 * to "incoming" whenever the composable leaves composition.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualafen.passwordmanager.data.models.ShareResponse
import com.qualafen.passwordmanager.ui.components.SVButton
import com.qualafen.passwordmanager.ui.components.SVButtonSize
import com.qualafen.passwordmanager.ui.components.SVButtonVariant
import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.SVCyan
import com.qualafen.passwordmanager.ui.theme.SVDanger
import com.qualafen.passwordmanager.ui.theme.SVSuccess
import com.qualafen.passwordmanager.ui.theme.SVWarning
import com.qualafen.passwordmanager.viewmodel.ShareViewModel

@Composable
fun SharingContent(
    shareVm: ShareViewModel,
    onBack: () -> Unit,
) {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    // collectAsState recomposes this screen each time the view model emits a new state.
    val state by shareVm.state.collectAsState()
    // Holds "incoming" or "outgoing"; any other value would fall through to the outgoing list on
    // the next line.
    var tab by remember { mutableStateOf("incoming") }
    // Recomputed on every recomposition. Switching tabs never calls load; it only picks from lists
    // that are already loaded.
    val list = if (tab == "incoming") state.incoming else state.outgoing

    Column(Modifier.fillMaxSize().background(palette.bg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, "Back", tint = palette.text) }
            Column(Modifier.weight(1f)) {
                Text("Sharing", color = palette.text, fontSize = 22.sp, fontFamily = fonts.display)
                // The counts come from both lists whatever the tab, e.g. "3 incoming · 0
                // outgoing".
                Text("${state.incoming.size} incoming · ${state.outgoing.size} outgoing",
                    color = palette.text3, fontSize = 11.sp, fontFamily = fonts.mono)
            }
            IconButton(onClick = { shareVm.load() }) { Icon(Icons.Outlined.Refresh, "Refresh", tint = palette.text2) }
        }

        // Tabs
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                .background(palette.card, RoundedCornerShape(12.dp))
                .border(1.dp, palette.border, RoundedCornerShape(12.dp))
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each pair maps a tab id to its label. A click sets tab, which both swaps the list
            // and moves the highlight.
            listOf("incoming" to "Incoming", "outgoing" to "Outgoing").forEach { (id, label) ->
                Box(
                    Modifier.weight(1f).height(32.dp).clickable { tab = id }
                        .background(if (tab == id) palette.card2 else Color.Transparent, RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center
                ) { Text(label, color = if (tab == id) palette.text else palette.text3, fontSize = 13.sp, fontFamily = fonts.ui) }
            }
        }

        Spacer(Modifier.height(10.dp))

        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .background(SVCyan.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
            .border(1.dp, SVCyan.copy(alpha = 0.25f), RoundedCornerShape(10.dp))
            .padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Info, null, modifier = Modifier.size(16.dp), tint = SVCyan)
            Spacer(Modifier.width(8.dp))
            Text("Create new shares from the web app — Android can view, accept, and revoke.",
                color = palette.text2, fontSize = 12.sp)
        }

        // The error is drawn above the list rather than in place of it, so an error and stale rows
        // can show together.
        state.error?.let { Text(it, color = SVDanger, fontSize = 13.sp,
            modifier = Modifier.padding(16.dp)) }

        // Loading is checked first, so "Loading…" wins over the empty message while state.loading
        // is true. Once it is false, a message matching the tab is shown.
        if (list.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(40.dp), contentAlignment = Alignment.Center) {
                Text(
                    if (state.loading) "Loading…"
                    else if (tab == "incoming") "No incoming shares."
                    else "You haven't shared any entries yet.",
                    color = palette.text3, fontSize = 13.sp, fontFamily = fonts.mono
                )
            }
        } else {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                // Keying by share id keeps each row's identity across reloads. LazyColumn requires
                // keys to be unique, so two shares with the same id in one list would fail.
                items(items = list, key = { it.id }) { s ->
                    ShareRow(
                        share = s, isIncoming = tab == "incoming",
                        onAccept = { shareVm.accept(s.id) },
                        onRevoke = { shareVm.revoke(s.id) }
                    )
                }
            }
        }
    }
}

@Composable
private fun ShareRow(
    share: ShareResponse, isIncoming: Boolean,
    onAccept: () -> Unit, onRevoke: () -> Unit
) {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    // Maps the state string to a colour. Any state not listed, such as "revoked", gets the muted
    // text3 colour.
    val stateColor = when (share.state) {
        "pending" -> SVWarning
        "accepted" -> SVSuccess
        "expired" -> SVDanger
        else -> palette.text3
    }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .background(palette.card, RoundedCornerShape(12.dp))
            .border(1.dp, palette.border, RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null entryName is shown as "Entry".
            Text(share.entryName ?: "Entry", color = palette.text, fontSize = 14.sp,
                modifier = Modifier.weight(1f))
            Box(
                Modifier.background(stateColor.copy(alpha = 0.16f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            ) { Text(share.state, color = stateColor, fontSize = 10.sp, fontFamily = fonts.mono) }
        }
        Spacer(Modifier.height(4.dp))
        // Incoming rows name the owner and outgoing rows name the recipient. A null email is shown
        // as a dash.
        val who = if (isIncoming) share.ownerEmail else share.recipientEmail
        Text("${if (isIncoming) "From " else "To "}${who ?: "—"}",
            color = palette.text3, fontSize = 11.sp, fontFamily = fonts.mono)
        // The "/cap" part appears only when viewCap is set. For example, viewCount 2 with viewCap
        // 5 gives "2/5 views", and with no cap it gives "2 views".
        Text("role · ${share.role} · ${share.viewCount}${share.viewCap?.let { "/$it" } ?: ""} views",
            color = palette.text3, fontSize = 11.sp, fontFamily = fonts.mono)

        // Accept is offered only on incoming shares that are still pending.
        if (isIncoming && share.state == "pending") {
            Spacer(Modifier.height(8.dp))
            SVButton("Accept", onAccept, variant = SVButtonVariant.Cyan, size = SVButtonSize.Sm)
        }
        // Revoke is offered on outgoing shares in any state other than revoked or expired,
        // including pending and accepted. The isIncoming checks exclude each other, so a row never
        // shows both buttons.
        if (!isIncoming && share.state != "revoked" && share.state != "expired") {
            Spacer(Modifier.height(8.dp))
            SVButton("Revoke", onRevoke, variant = SVButtonVariant.Danger, size = SVButtonSize.Sm)
        }
    }
}
