/*
 * Renders an activity log screen from an ActivityViewModel's state flow. It shows a header with
 * back and refresh buttons and an event count, an optional error line, and then either a centered
 * placeholder or a scrolling list of event cards. Each card's dot and action label take an accent
 * color from ACTION_COLORS, keyed by the raw action string. The screen only reads state and calls
 * load when refresh is tapped, and the caller handles navigation through onBack.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.SVCyan
import com.qualafen.passwordmanager.ui.theme.SVDanger
import com.qualafen.passwordmanager.ui.theme.SVInfo
import com.qualafen.passwordmanager.ui.theme.SVPrimaryLight
import com.qualafen.passwordmanager.ui.theme.SVSuccess
import com.qualafen.passwordmanager.ui.theme.SVWarning
import com.qualafen.passwordmanager.viewmodel.ActivityViewModel

// Accent color per activity action; unknown actions fall back to the palette's text2.
private val ACTION_COLORS = mapOf(
    "created" to SVSuccess,
    "updated" to SVInfo,
    "viewed" to Color(0xFFA8A8B8),
    "copied" to SVCyan,
    "deleted" to SVDanger,
    "restored" to SVSuccess,
    "shared" to SVPrimaryLight,
    "revoked" to SVWarning,
    "login" to SVCyan,
    "master_pw_changed" to SVWarning
)

@Composable
fun ActivityContent(activityVm: ActivityViewModel, onBack: () -> Unit) {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    // collectAsState recomposes this screen whenever the view model emits a new state, which
    // exposes items, loading and error.
    val state by activityVm.state.collectAsState()
    Column(Modifier.fillMaxSize().background(palette.bg)) {
        Row(Modifier.fillMaxWidth().padding(8.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, "Back", tint = palette.text) }
            Column(Modifier.weight(1f)) {
                Text("Activity", color = palette.text, fontFamily = fonts.display, fontSize = 22.sp)
                // The count is state.items.size, so it reflects only the events currently held in
                // state, while the retention text is a fixed string.
                Text("${state.items.size} events · 90 day retention", color = palette.text3, fontFamily = fonts.mono, fontSize = 11.sp)
            }
            // Refresh re-invokes load(), and the list changes only when the state flow emits a new
            // value.
            IconButton(onClick = { activityVm.load() }) { Icon(Icons.Outlined.Refresh, "Refresh", tint = palette.text2) }
        }
        // The error line sits above both branches below, so an error can appear together with
        // existing items or with the placeholder.
        state.error?.let { Text(it, color = SVDanger, fontSize = 13.sp, modifier = Modifier.padding(16.dp)) }
        if (state.items.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(40.dp), contentAlignment = Alignment.Center) {
                // An empty list reads "Loading…" while loading is true and the empty message
                // otherwise, and once items exist the loading flag is not shown at all.
                Text(if (state.loading) "Loading…" else "No activity yet.", color = palette.text3, fontFamily = fonts.mono, fontSize = 13.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                // Rows are keyed by event id so they keep their identity across reloads, which
                // means ids must be unique because LazyColumn rejects duplicate keys.
                items(state.items, key = { it.id }) { event ->
                    val color = ACTION_COLORS[event.action] ?: palette.text2
                    Row(
                        Modifier.fillMaxWidth().padding(16.dp, 6.dp).background(palette.card, RoundedCornerShape(12.dp)).border(1.dp, palette.border, RoundedCornerShape(12.dp)).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(Modifier.size(8.dp, 8.dp).background(color, RoundedCornerShape(4.dp)))
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(event.action.uppercase(), color = color, fontFamily = fonts.mono, fontSize = 10.sp)
                                Spacer(Modifier.width(8.dp))
                                // A null entryName shows a dash, and maxLines = 1 keeps long names
                                // from growing the row.
                                Text(event.entryName ?: "—", color = palette.text, fontSize = 13.sp, maxLines = 1)
                            }
                            // An input shaped like YYYY-MM-DDTHH:MM:SS.sssZ becomes YYYY-MM-DD
                            // HH:MM:SS, because the T is replaced and take(19) drops the fraction
                            // and zone, while shorter strings are kept whole; a missing IP shows a
                            // dash.
                            Text(event.createdAt.replace('T', ' ').take(19) + " · " + (event.ip ?: "—"), color = palette.text3, fontFamily = fonts.mono, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}
