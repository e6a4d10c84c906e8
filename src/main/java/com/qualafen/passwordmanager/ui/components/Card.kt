/*
 * Lays out content in a column on a rounded card filled and bordered with the current palette's
 * colours, clickable only when a handler is given.
 */
package com.qualafen.passwordmanager.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette

@Composable
fun SVCardSurface(
    modifier: Modifier = Modifier,
    padding: Dp = 14.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val p = LocalSVPalette.current
    // With a null onClick the card takes no clicks.
    val mod = modifier
        .background(p.card, RoundedCornerShape(12.dp))
        .border(1.dp, p.border, RoundedCornerShape(12.dp))
        .let { base -> if (onClick != null) base.clickable { onClick() } else base }
    // Padding comes after background, border and clickable, so it insets only the content while
    // the whole card stays filled and clickable.
    Column(modifier = mod.padding(padding)) {
        content()
    }
}
