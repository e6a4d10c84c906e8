/*
 * Draws circular gauges. SVHealthRadial turns a score into a colour and a filled fraction and
 * passes both to SVArcRing. SVArcRing paints a full background ring and a progress arc on a
 * canvas, then centres a composable label over them.
 */
package com.qualafen.passwordmanager.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.SVDanger
import com.qualafen.passwordmanager.ui.theme.SVSuccess
import com.qualafen.passwordmanager.ui.theme.SVWarning

/** Radial gauge of a 0..100 health score, with the score in its centre. */
@Composable
fun SVHealthRadial(score: Int, size: Dp) {
    val p = LocalSVPalette.current
    val f = LocalSVFonts.current
    // Thresholds: 70 and above uses the success colour, 50 to 69 the warning colour, and below 50
    // the danger colour. A score of 65 is drawn in the warning colour.
    val color = when {
        score >= 70 -> SVSuccess
        score >= 50 -> SVWarning
        else -> SVDanger
    }
    // Only the arc fraction is clamped. A score of 120 fills the ring but still prints "120", and
    // 45 fills 0.45 of it. The text is 28% of size, so a 96dp gauge uses 26.88sp.
    SVArcRing(score.coerceIn(0, 100) / 100f, size, 0.09f, color) {
        Text("$score", color = p.text, fontFamily = f.display, fontWeight = FontWeight.Bold, fontSize = (size.value * 0.28f).sp)
    }
}

/** A ring in the border colour with an arc of [fraction] drawn clockwise from the top, and [label] in its centre. */
@Composable
internal fun SVArcRing(fraction: Float, size: Dp, strokeRatio: Float, color: Color, label: @Composable () -> Unit) {
    val border = LocalSVPalette.current.border
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(size)) {
            // The stroke width is a share of the canvas's shorter side. Insetting by half the
            // width keeps the thick stroke inside the canvas. An arc starting at -90 degrees
            // begins at the top, and a positive sweep runs clockwise.
            val stroke = Stroke(width = this.size.minDimension * strokeRatio, cap = StrokeCap.Round)
            inset(stroke.width / 2) {
                drawArc(border, 0f, 360f, false, style = stroke)
                drawArc(color, -90f, 360f * fraction, false, style = stroke)
            }
        }
        label()
    }
}
