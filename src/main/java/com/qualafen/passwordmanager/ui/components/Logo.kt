/*
 * Draws the padlock mark on a Compose Canvas and pairs it with a two-colour text label. SVLogo
 * maps every coordinate from a 32-unit grid onto its box, then paints two faint arcs, a shackle, a
 * rounded body and a keyhole in that order, so later shapes cover earlier ones. SVWordmark puts
 * SVLogo beside the text, passes its gradient flag through, and reads the text colour and font
 * from composition locals.
 */
package com.qualafen.passwordmanager.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.SVGradient
import com.qualafen.passwordmanager.ui.theme.SVViolet400
import com.qualafen.passwordmanager.ui.theme.SVViolet600

@Composable
fun SVLogo(size: Dp = 28.dp, gradient: Boolean = true) {
    // When gradient is false, stroke is null and both the shackle and the body fall back to the
    // solid SVViolet600 colour.
    val stroke = if (gradient) SVGradient else null
    val strokeColor = SVViolet600

    Canvas(modifier = Modifier.size(size)) {
        // Grid unit: a 32 px canvas gives s = 1 and a 64 px canvas gives s = 2; minDimension keeps
        // the 32-unit drawing inside a box that is not square.
        val s = this.size.minDimension / 32f
        // arcs
        drawArc(
            color = SVViolet400.copy(alpha = 0.5f),
            startAngle = 200f, sweepAngle = 140f, useCenter = false,
            topLeft = Offset(5 * s, 3 * s), size = Size(22 * s, 22 * s),
            style = Stroke(width = 1.4f * s)
        )
        // Inner arc uses the same angles but a 14-unit box at (9,7), so its centre (16,14) matches
        // the outer arc's centre.
        drawArc(
            color = SVViolet400.copy(alpha = 0.7f),
            startAngle = 200f, sweepAngle = 140f, useCenter = false,
            topLeft = Offset(9 * s, 7 * s), size = Size(14 * s, 14 * s),
            style = Stroke(width = 1.4f * s)
        )
        // shackle
        val shackle = Path().apply {
            moveTo(11 * s, 13 * s)
            lineTo(11 * s, 11 * s)
            // Curves from (11,11) to (21,11) with both control points at y 6.5 to form the rounded
            // top; both legs end at y 13, where the body starts.
            cubicTo(11 * s, 6.5f * s, 21 * s, 6.5f * s, 21 * s, 11 * s)
            lineTo(21 * s, 13 * s)
        }
        // Drawn with a 2-unit stroke, so the shackle is an outline, while the body below has no
        // style argument and is filled.
        if (stroke != null) drawPath(shackle, stroke, style = Stroke(width = 2 * s))
        else drawPath(shackle, strokeColor, style = Stroke(width = 2 * s))
        // body
        val body = Rect(offset = Offset(7 * s, 13 * s), size = Size(18 * s, 14 * s))
        val bodyPath = Path().apply {
            addRoundRect(RoundRect(body, CornerRadius(3.5f * s)))
        }
        if (stroke != null) drawPath(bodyPath, stroke)
        else drawPath(bodyPath, strokeColor)
        // keyhole
        drawCircle(
            color = Color(0xFF0B0B12),
            radius = 1.7f * s,
            center = Offset(16 * s, 19.5f * s)
        )
        // Slot at x 15.25 with width 1.5 is centred on x 16 under the circle and starts at y 20,
        // just below the circle's centre at 19.5.
        drawRoundRect(
            color = Color(0xFF0B0B12),
            topLeft = Offset(15.25f * s, 20 * s),
            size = Size(1.5f * s, 3.4f * s),
            cornerRadius = CornerRadius(0.6f * s)
        )
    }
}

@Composable
fun SVWordmark(size: Int = 16, gradient: Boolean = true) {
    val p = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    val accentColor = if (gradient) SVViolet400 else SVViolet600
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon is 8 dp larger than the font size, so the default size 16 gives a 24 dp icon
        // next to 16 sp text.
        SVLogo(size = (size + 8).dp, gradient = gradient)
        Spacer(Modifier.width(8.dp))
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(color = p.text)) { append("Secure") }
                withStyle(SpanStyle(color = accentColor)) { append("Vault") }
            },
            fontSize = size.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = fonts.display,
            letterSpacing = (-0.3).sp
        )
    }
}
