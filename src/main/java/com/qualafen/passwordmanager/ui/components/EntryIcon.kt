/*
 * Draws a rounded square avatar holding the name's uppercased first character in bold white, on a
 * given colour or on one hashed from the name, so a name always maps to the same palette entry.
 */
package com.qualafen.passwordmanager.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualafen.passwordmanager.ui.theme.LocalSVFonts

// Picked deterministically from the entry name.
private val PALETTE = listOf(
    Color(0xFF7C3AED),  // violet
    Color(0xFF22D3EE),  // cyan
    Color(0xFF10B981),  // green
    Color(0xFFF59E0B),  // amber
    Color(0xFFEF4444),  // red
    Color(0xFF3B82F6),  // blue
    Color(0xFFA78BFA),  // light violet
    Color(0xFFFB923C),  // orange
    Color(0xFF34D399),  // emerald
    Color(0xFFF472B6)   // pink
)

private fun pickColor(seed: String): Color {
    var h = 0
    // Keep the hash non-negative after every step.
    for (ch in seed) h = (h * 31 + ch.code) and Int.MAX_VALUE
    // Masking keeps h in 0..Int.MAX_VALUE, so the index lies in 0..9; for seed "?" h is 63, giving
    // index 3.
    return PALETTE[h % PALETTE.size]
}

@Composable
fun SVEntryIcon(
    name: String,
    color: Color? = null,
    size: Dp = 36.dp
) {
    val initial = name.firstOrNull()?.uppercaseChar() ?: '?'
    // An empty name is hashed as "?", matching the placeholder initial shown for it.
    val bg = color ?: pickColor(name.ifEmpty { "?" })
    val fonts = LocalSVFonts.current
    // Corners are 8dp for icons of 28dp or smaller and 10dp for larger ones.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(if (size <= 28.dp) 8.dp else 10.dp))
            .background(bg),
        contentAlignment = Alignment.Center
    ) {
        // Text size is 42% of the icon size, so the default 36dp gives about 15.1sp.
        Text(
            text = initial.toString(),
            color = Color.White,
            fontSize = (size.value * 0.42f).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = fonts.display
        )
    }
}
