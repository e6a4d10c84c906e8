/*
 * Draws the header of a vault audit screen as a lazy list item: a title block, a score card and a
 * three-way segmented control. The score card shows a radial gauge for score beside the summary
 * text and the problem count. The segments show only the sizes of the weak, reused and stale
 * lists, never their entries. The selected segment lives in the caller-owned segState. A tap
 * writes that segment's id into it, and a value matching no id leaves every segment unhighlighted.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualafen.passwordmanager.data.models.DecryptedEntry
import com.qualafen.passwordmanager.ui.components.SVHealthRadial
import com.qualafen.passwordmanager.ui.theme.SVDanger
import com.qualafen.passwordmanager.ui.theme.SVFonts
import com.qualafen.passwordmanager.ui.theme.SVPalette
import com.qualafen.passwordmanager.ui.theme.SVWarning

/**
 * score, summary and problems come precomputed from the caller, so the problems count shown here
 * is not derived from the three lists.
 */
@Composable
internal fun LazyItemScope.AuditHeader(
    palette: SVPalette,
    fonts: SVFonts,
    score: Int,
    summary: String,
    problems: Int,
    weak: List<DecryptedEntry>,
    reused: List<DecryptedEntry>,
    stale: List<DecryptedEntry>,
    segState: MutableState<String>,
) {
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        Text(
            "Vault health", color = palette.text3, fontSize = 12.sp, fontFamily = fonts.mono
        )
        Text(
            "Audit", color = palette.text, fontSize = 26.sp, fontFamily = fonts.display
        )
    }
    Spacer(Modifier.height(12.dp))

    // Score card
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .background(palette.card, RoundedCornerShape(14.dp))
            .border(1.dp, palette.border, RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The gauge is drawn at a fixed 96 dp size next to the text column.
        SVHealthRadial(score, 96.dp)
        Spacer(Modifier.width(14.dp))
        Column {
            Text(summary, color = palette.text, fontSize = 16.sp, fontFamily = fonts.display)
            Spacer(Modifier.height(6.dp))
            Text("$problems entries need attention.", color = palette.text2, fontSize = 12.sp)
        }
    }
    Spacer(Modifier.height(14.dp))

    // Segmented control
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .background(palette.card, RoundedCornerShape(12.dp))
            .border(1.dp, palette.border, RoundedCornerShape(12.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each Triple holds the id written to segState, the visible label, and a pair of count and
        // badge colour. Weak and reused badges use the warning colour and stale uses the danger
        // colour. For example, two weak entries render as "Weak 2" with the number in warning
        // colour.
        listOf(
            Triple("weak", "Weak", weak.size to SVWarning),
            Triple("reused", "Reused", reused.size to SVWarning),
            Triple("stale", "Stale", stale.size to SVDanger),
        ).forEach { (id, label, data) ->
            val (n, color) = data
            // Reading segState.value here makes every segment recompose when the selection
            // changes, so only one segment looks active at a time.
            val active = segState.value == id
            // weight(1f) gives the three segments equal widths. Inactive segments get a
            // transparent background so the surrounding card shows through.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(32.dp)
                    .clickable { segState.value = id }
                    .background(if (active) palette.card2 else Color.Transparent, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(label, color = if (active) palette.text else palette.text3, fontSize = 13.sp, fontFamily = fonts.ui)
                    Spacer(Modifier.width(4.dp))
                    // The count takes the segment's own colour whether or not the segment is
                    // active.
                    Text(n.toString(), color = color, fontSize = 11.sp, fontFamily = fonts.mono)
                }
            }
        }
    }
    Spacer(Modifier.height(12.dp))
}
