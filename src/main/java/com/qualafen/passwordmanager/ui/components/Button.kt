/*
 * Renders a themed, clickable button with an optional icon and optional text. spec turns the
 * chosen size into fixed measurements. The variant then selects the fill, border and foreground
 * colours. A single modifier chain builds the outer box, and a centred Row lays out the icon and
 * label inside it.
 */
package com.qualafen.passwordmanager.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.SVCyan
import com.qualafen.passwordmanager.ui.theme.SVDanger
import com.qualafen.passwordmanager.ui.theme.SVGradient

/**
 * Each of the three sizes maps to one fixed SizeSpec. Because this when is an expression over the
 * enum with no else branch, adding a size will not compile until a branch is added here.
 */
private fun spec(size: SVButtonSize): SizeSpec = when (size) {
    SVButtonSize.Sm -> SizeSpec(32.dp, 12.dp, 13, 6.dp)
    SVButtonSize.Md -> SizeSpec(40.dp, 16.dp, 14, 8.dp)
    SVButtonSize.Lg -> SizeSpec(48.dp, 20.dp, 15, 8.dp)
}

/**
 * Primary / Secondary / Ghost / Danger / Cyan button at three sizes, with optional leading icon
 * and optional gradient fill.
 */
@Composable
fun SVButton(
    text: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: SVButtonVariant = SVButtonVariant.Primary,
    size: SVButtonSize = SVButtonSize.Md,
    icon: (@Composable () -> Unit)? = null,
    full: Boolean = false,
    enabled: Boolean = true,
) {
    val p = LocalSVPalette.current
    val s = spec(size)

    val shape = RoundedCornerShape(10.dp)
    // Only Primary gets the gradient. Its Transparent bg is therefore never drawn, because the
    // background step below prefers the gradient whenever one exists.
    val gradient = if (variant == SVButtonVariant.Primary) SVGradient else null

    // Danger and Cyan share one pattern: a 10% tint of their accent as the fill, a 40% tint as the
    // border, and the full colour for text and icon.
    val bg: Color = when (variant) {
        SVButtonVariant.Primary -> Color.Transparent
        SVButtonVariant.Secondary -> p.card
        SVButtonVariant.Ghost -> Color.Transparent
        SVButtonVariant.Danger -> SVDanger.copy(alpha = 0.1f)
        SVButtonVariant.Cyan -> SVCyan.copy(alpha = 0.1f)
    }
    val border: Color? = when (variant) {
        SVButtonVariant.Primary -> null
        SVButtonVariant.Secondary -> p.border
        SVButtonVariant.Ghost -> null
        SVButtonVariant.Danger -> SVDanger.copy(alpha = 0.4f)
        SVButtonVariant.Cyan -> SVCyan.copy(alpha = 0.4f)
    }
    val fg: Color = when (variant) {
        SVButtonVariant.Primary -> Color.White
        SVButtonVariant.Secondary -> p.text
        SVButtonVariant.Ghost -> p.text
        SVButtonVariant.Danger -> SVDanger
        SVButtonVariant.Cyan -> SVCyan
    }

    // fillMaxWidth is appended to the caller's modifier, so the caller's own modifiers come before
    // it in the chain.
    val widthMod = if (full) modifier.fillMaxWidth() else modifier
    
    // The order matters here. Clip comes before the background, so the fill follows the rounded
    // shape. Padding comes last, so it insets only the content and not the background or border.
    // When enabled is false, the click is ignored and alpha drops to 0.5.
    val box = widthMod
        .height(s.height)
        .clip(shape)
        .let { if (gradient != null) it.background(gradient, shape) else it.background(bg, shape) }
        .let { if (border != null) it.border(1.dp, border, shape) else it }
        .clickable(enabled = enabled, onClick = onClick)
        .alpha(if (enabled) 1f else 0.5f)
        .padding(horizontal = s.padX)

    Box(modifier = box, contentAlignment = Alignment.Center) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            if (icon != null) {
                Box(modifier = Modifier.size(16.dp), contentAlignment = Alignment.Center) {
                    // Providing fg as LocalContentColor gives the icon the same colour as the
                    // label unless the icon sets its own.
                    CompositionLocalProvider(LocalContentColor provides fg) {
                        icon()
                    }
                }
                // The gap is added only when both an icon and text are present, so an icon-only
                // button has no trailing space.
                if (text != null) Spacer(Modifier.width(s.gap))
            }
            if (text != null) {
                Text(
                    text = text,
                    color = fg,
                    fontSize = s.font.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
