package com.qualafen.passwordmanager.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.SVCyan

/** Countdown ring of a 30 s TOTP period: the arc shrinks as the seconds left run down. */
@Composable
fun SVTOTPRing(seconds: Int, size: Dp = 40.dp, color: Color = SVCyan) {
    val f = LocalSVFonts.current
    SVArcRing(seconds.coerceIn(0, 30) / 30f, size, 0.08f, color) {
        Text("$seconds", color = color, fontFamily = f.mono, fontWeight = FontWeight.SemiBold, fontSize = (size.value * 0.28f).sp)
    }
}
