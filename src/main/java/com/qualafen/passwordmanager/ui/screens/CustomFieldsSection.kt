/*
 * Renders one decrypted entry's custom fields as a bordered, rounded card, with a small monospace
 * caption, a gap, and then a label line above a value line for each field. For fields flagged
 * hidden, only a bullet string is passed to Text, never the value itself. All colors and typefaces
 * come from the palette and fonts passed in.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualafen.passwordmanager.data.models.DecryptedEntry
import com.qualafen.passwordmanager.ui.theme.SVFonts
import com.qualafen.passwordmanager.ui.theme.SVPalette

/**
 * Card listing the entry's custom fields in their stored order. Hidden fields are masked with at
 * most 16 bullets.
 */
@Composable
internal fun CustomFieldsSection(entry: DecryptedEntry, palette: SVPalette, fonts: SVFonts) {
    // Modifier order matters: the first padding is the outer margin before the background and
    // border are drawn, and the last padding insets the content inside the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(palette.card, RoundedCornerShape(12.dp))
            .border(1.dp, palette.border, RoundedCornerShape(12.dp))
            .padding(14.dp)
    ) {
        Text(
            "CUSTOM FIELDS",
            color = palette.text3,
            fontSize = 11.sp,
            fontFamily = fonts.mono,
            letterSpacing = 0.4.sp
        )
        Spacer(Modifier.height(10.dp))
        // With no custom fields, the card still shows the caption and spacer.
        entry.customFields.forEach { f ->
            Text(
                f.label,
                color = palette.text2,
                fontSize = 12.sp,
                fontFamily = fonts.ui
            )
            // The mask follows the value's length up to the cap, so a 5-character value shows 5
            // bullets and a 40-character value shows 16.
            val display = if (f.hidden) "•".repeat(f.value.length.coerceAtMost(16)) else f.value
            Text(
                display,
                color = palette.text,
                fontSize = 14.sp,
                fontFamily = fonts.mono,
                modifier = Modifier.padding(top = 2.dp, bottom = 8.dp)
            )
        }
    }
}
