/*
 * Draws a four-segment password strength meter with an optional label row, and computes the 0..100
 * heuristic score such a meter can display. SVStrengthBar turns a score into a segment count, a
 * colour and a word using the same thresholds: 85, 65, 40 and, for segments and word only, 1.
 * Palette and fonts come from composition locals. scorePassword adds length and character-class
 * points, subtracts penalties, then clamps the total.
 */
package com.qualafen.passwordmanager.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.SVCyan
import com.qualafen.passwordmanager.ui.theme.SVDanger
import com.qualafen.passwordmanager.ui.theme.SVSuccess
import com.qualafen.passwordmanager.ui.theme.SVWarning

@Composable
fun SVStrengthBar(score: Int, showLabel: Boolean = true, modifier: Modifier = Modifier) {
    val p = LocalSVPalette.current
    val f = LocalSVFonts.current
    // Branches are tested from the top down, so the first match wins: 50 fills two segments,
    // anything above 100 fills four, and zero or negative fills none.
    val filled = when {
        score >= 85 -> 4
        score >= 65 -> 3
        score >= 40 -> 2
        score >= 1  -> 1
        else -> 0
    }
    // Every score below 40, including 0, shares the danger colour, so only the segment count and
    // the word separate 1..39 from 0.
    val color = when {
        score >= 85 -> SVSuccess
        score >= 65 -> SVCyan
        score >= 40 -> SVWarning
        else -> SVDanger
    }
    val label = when {
        score >= 85 -> "Excellent"
        score >= 65 -> "Strong"
        score >= 40 -> "Fair"
        score >= 1  -> "Weak"
        else -> "Very weak"
    }
    Column(modifier) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            // With filled = 2, indices 0 and 1 take the band colour and 2 and 3 keep the border
            // colour.
            for (i in 0..3) {
                Box(
                    Modifier
                        .weight(1f)
                        .height(4.dp)
                        .background(
                            if (i < filled) color else p.border,
                            RoundedCornerShape(2.dp)
                        )
                )
            }
        }
        if (showLabel) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(label, color = color, fontSize = 11.sp, fontFamily = f.mono, fontWeight = FontWeight.Medium)
                // Prints the score exactly as passed in, even outside 0..100.
                Text("$score/100", color = p.text3, fontSize = 11.sp, fontFamily = f.mono)
            }
        }
    }
}

// Heuristic strength score in 0..100 from length, character classes and simple penalties.
fun scorePassword(pw: String): Int {
    if (pw.isEmpty()) return 0
    var s = 0
    val len = pw.length
    // Three points per character, capped at 40, which is reached from 14 characters on.
    s += minOf(40, len * 3)
    if (pw.any { it.isLowerCase() }) s += 10
    if (pw.any { it.isUpperCase() }) s += 10
    if (pw.any { it.isDigit() }) s += 10
    // Counts any character that is neither letter nor digit, spaces included.
    if (pw.any { !it.isLetterOrDigit() }) s += 15
    if (len >= 16) s += 10
    if (len >= 24) s += 5
    if (pw.toCharArray().distinct().size == 1) s -= 30
    // For "abc": 9 for length, plus 10 for lowercase, minus 20 here, gives -1, which the clamp
    // raises to 0.
    if (pw.all { it.isLetter() } && len < 12) s -= 20
    return s.coerceIn(0, 100)
}
