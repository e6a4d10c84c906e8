/*
 * Builds a vault health audit from the decrypted entries in VaultUiState. AuditContent sorts
 * entries into weak, reused and stale lists, folds their sizes into a 0–100 score with a summary
 * line, and shows a header followed by the list picked by the seg state. AuditRow draws one
 * flagged entry with its strength bar. AuditEmpty stands in when the chosen list has nothing in
 * it.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.qualafen.passwordmanager.data.models.DecryptedEntry
import com.qualafen.passwordmanager.ui.components.SVButton
import com.qualafen.passwordmanager.ui.components.SVButtonSize
import com.qualafen.passwordmanager.ui.components.SVButtonVariant
import com.qualafen.passwordmanager.ui.components.SVEntryIcon
import com.qualafen.passwordmanager.ui.components.SVStrengthBar
import com.qualafen.passwordmanager.ui.components.scorePassword
import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.SVFonts
import com.qualafen.passwordmanager.ui.theme.SVPalette
import com.qualafen.passwordmanager.viewmodel.VaultUiState
import java.time.Instant

@Composable
internal fun AuditContent(state: VaultUiState) {
    val palette = LocalSVPalette.current
    val fonts   = LocalSVFonts.current
    // The header receives this state and may change it; any value other than "weak" or "reused"
    // falls through to the stale list.
    val seg = remember { mutableStateOf("weak") }   // weak | reused | stale

    // Computed once per entries list — not once per recomposition.
    val entries = state.entries
    // Counts how many entries share each password string, so three entries with the same password
    // all map to 3.
    val passwordsByValue = remember(entries) {
        entries.groupBy { it.password }.mapValues { it.value.size }
    }
    val weak = remember(entries) {
        // Entries scoring exactly 0 are left out, and the rest are ordered weakest first.
        entries.filter { scorePassword(it.password) < 65 && scorePassword(it.password) > 0 }
            .sortedBy { scorePassword(it.password) }
    }
    val reused = remember(entries, passwordsByValue) {
        // Empty passwords are never flagged as reused, even when several entries have one.
        entries.filter { it.password.isNotEmpty() && (passwordsByValue[it.password] ?: 0) > 1 }
    }
    val stale = remember(entries) {
        // The one-year cutoff is 365 days in milliseconds, taken from the clock when this block
        // runs, so it only moves when entries changes.
        val cutoff = System.currentTimeMillis() - 365L * 24 * 60 * 60 * 1000
        entries.filter {
            // An updatedAt that cannot be parsed as an ISO instant becomes 0, which always falls
            // before the cutoff and so marks the entry stale.
            val t = try { Instant.parse(it.updatedAt).toEpochMilli() } catch (e: Exception) { 0L }
            t < cutoff
        }
    }

    // An entry on several lists counts once per list, so problems can exceed the number of
    // entries.
    val problems = weak.size + reused.size + stale.size
    // Keeping this at least 1 stops an empty vault from dividing by zero.
    val total    = state.entries.size.coerceAtLeast(1)
    // Example: with 10 entries and 3 problems, 1 − 3/15 = 0.8, giving 80. Once problems reach 1.5
    // × total, the result clamps to 0.
    val score    = ((1f - problems / (total * 1.5f)).coerceIn(0f, 1f) * 100).toInt()

    // Checks run from highest to lowest, so a score of 75 stops at the 70 branch.
    val summary = when {
        score >= 90 -> "Strong, healthy vault"
        score >= 70 -> "Solid, with a few gaps"
        score >= 50 -> "Needs attention"
        else        -> "High risk — fix below"
    }

    LazyColumn(
        Modifier.fillMaxSize().background(palette.bg),
        contentPadding = PaddingValues(top = 12.dp, bottom = 80.dp),
    ) {
        item { AuditHeader(palette, fonts, score, summary, problems, weak, reused, stale, seg) }

        // Only the selected segment is emitted as lazy items, and the header stays as item zero.
        val list = when (seg.value) { "weak" -> weak; "reused" -> reused; else -> stale }
        if (list.isEmpty()) {
            item { AuditEmpty(palette, fonts) }
        } else {
            items(list.size) { i -> AuditRow(list[i]) }
        }
    }
}

@Composable
private fun AuditRow(entry: DecryptedEntry) {
    val palette = LocalSVPalette.current
    val fonts   = LocalSVFonts.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .background(palette.card, RoundedCornerShape(12.dp))
            .border(1.dp, palette.border, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SVEntryIcon(entry.name, size = 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(entry.name, color = palette.text, fontSize = 14.sp, fontFamily = fonts.ui)
            Text(
                text = entry.username.ifBlank { "—" },
                color = palette.text3,
                fontSize = 11.sp,
                fontFamily = fonts.mono,
                maxLines = 1,
            )
            Spacer(Modifier.height(6.dp))
            Box(Modifier.width(140.dp)) {
                // The bar gets the same score that decided whether the entry counts as weak.
                SVStrengthBar(scorePassword(entry.password), false)
            }
        }
        SVButton(text = "Fix", onClick = {}, variant = SVButtonVariant.Cyan, size = SVButtonSize.Sm)
    }
}

@Composable
private fun AuditEmpty(palette: SVPalette, fonts: SVFonts) {
    Text(
        "Nothing to fix here.",
        Modifier.fillMaxWidth().padding(24.dp),
        color = palette.text3,
        fontSize = 13.sp,
        fontFamily = fonts.mono,
        textAlign = TextAlign.Center,
    )
}
