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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.SVCyan

/** Countdown ring of a 30 s TOTP period: the arc shrinks as the seconds left run down. */
@Composable
fun SVTOTPRing(seconds: Int, size: Dp = 40.dp, color: Color = SVCyan) {
    val p = LocalSVPalette.current
    val f = LocalSVFonts.current
    Box(Modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(size)) {
            val stroke = Stroke(width = this.size.minDimension * 0.08f, cap = StrokeCap.Round)
            inset(stroke.width / 2) {
                drawArc(p.border, 0f, 360f, false, style = stroke)
                drawArc(color, -90f, 360f * seconds.coerceIn(0, 30) / 30f, false, style = stroke)
            }
        }
        Text("$seconds", color = color, fontFamily = f.mono, fontWeight = FontWeight.SemiBold, fontSize = (size.value * 0.28f).sp)
    }
}
