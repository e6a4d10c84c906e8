/*
 * Draws one statistic tile: a small uppercase monospaced label, a large bold value and an optional
 * small caption stacked in a column. Colours and font families come from the theme's composition
 * locals, so the tile follows whatever palette and fonts are provided above it.
 */
package com.qualafen.passwordmanager.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette

/** Stat tile — uppercase label + large value. */
@Composable
fun SVStat(
    label: String,
    value: String,
    sub: String? = null,
    color: Color? = null,
    modifier: Modifier = Modifier,
) {
    val p = LocalSVPalette.current
    val f = LocalSVFonts.current
    // The background and border share one rounded shape, and padding comes last so it insets the
    // text inside the border.
    Column(
        modifier = modifier
            .background(p.card, RoundedCornerShape(14.dp))
            .border(1.dp, p.border, RoundedCornerShape(14.dp))
            .padding(14.dp),
    ) {
        Text(
            label.uppercase(),
            color = p.text3,
            fontSize = 11.sp,
            fontFamily = f.mono,
            letterSpacing = 0.3.sp,
        )
        // A null color falls back to the palette's text colour.
        Text(
            value,
            modifier = Modifier.padding(top = 4.dp),
            color = color ?: p.text,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = f.display,
        )
        // A null sub drops the caption, but an empty string still adds its top padding.
        if (sub != null) {
            Text(
                sub,
                modifier = Modifier.padding(top = 4.dp),
                color = p.text3,
                fontSize = 11.sp,
            )
        }
    }
}
