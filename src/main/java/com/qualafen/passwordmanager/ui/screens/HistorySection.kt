/*
 * Draws the bordered history card inside a lazy list item, styled only by the passed palette and
 * fonts. The list is not sorted here, so rows and their version numbers follow the order in which
 * the caller supplies the entries.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualafen.passwordmanager.data.models.DecryptedHistoryEntry
import com.qualafen.passwordmanager.ui.theme.SVFonts
import com.qualafen.passwordmanager.ui.theme.SVPalette

/**
 * Password history card: one row per past version (at most eight), showing
 * the version number, the creation date and the password masked with dots.
 */
@Composable
fun LazyItemScope.HistorySection(
    palette: SVPalette,
    fonts: SVFonts,
    history: List<DecryptedHistoryEntry>,
) {
    // The first padding forms an outer margin outside the card, and the final padding(14dp) insets
    // the content inside the border.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(palette.card, RoundedCornerShape(12.dp))
            .border(1.dp, palette.border, RoundedCornerShape(12.dp))
            .padding(14.dp)
    ) {
        // The count uses the full list size, so it can be larger than the eight rows drawn below.
        Text(
            "PASSWORD HISTORY · ${history.size}",
            color = palette.text3,
            fontSize = 11.sp, fontFamily = fonts.mono,
            letterSpacing = 0.4.sp
        )
        // An empty list still draws the header and this spacer, but no rows.
        Spacer(Modifier.height(8.dp))
        history.take(8).forEachIndexed { idx, h ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Labels count down from the list size, so with 10 entries the rows read v10
                // through v3 and the first element gets the highest number.
                Text(
                    "v${history.size - idx}",
                    modifier = Modifier.width(36.dp),
                    color = palette.text3, fontSize = 11.sp, fontFamily = fonts.mono
                )
                // Weight 1f gives the date the width left between the fixed 36dp label and the
                // mask; take(10) keeps at most ten characters.
                Text(
                    h.createdAt.take(10),
                    modifier = Modifier.weight(1f),
                    color = palette.text2, fontSize = 11.sp, fontFamily = fonts.mono
                )
                // The dot count follows the password length but is capped at 20, so a 32-character
                // password shows 20 dots and an empty one shows none.
                Text(
                    "•".repeat(h.password.length.coerceAtMost(20)),
                    color = palette.text, fontSize = 11.sp, fontFamily = fonts.mono
                )
            }
        }
    }
}
