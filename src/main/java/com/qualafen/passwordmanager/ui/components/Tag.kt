/*
 * Maps tag ids to colors and draws tags as small rounded labels in Compose. tagColor looks an id
 * up in a fixed table first and otherwise picks a palette entry from a hash of its characters.
 * SVTag shows text in a color over a faint tint of that same color, and SVTagBox centers any
 * content.
 */
package com.qualafen.passwordmanager.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.SVViolet400

private val FALLBACK = listOf(
    Color(0xFFA78BFA),
    Color(0xFF22D3EE),
    Color(0xFF34D399),
    Color(0xFFFBBF24),
    Color(0xFFFB923C),
    Color(0xFFF472B6),
    Color(0xFF3B82F6),
)

/**
 * Lookup is exact and case-sensitive, so "Dev" misses and gets a hashed fallback color instead.
 */
private val FIXED = mapOf(
    "dev" to Color(0xFFA78BFA),
    "2fa" to Color(0xFF22D3EE),
    "aws" to Color(0xFFFB923C),
    "infra" to Color(0xFF22D3EE),
    "prod" to Color(0xFFEF4444),
    "pm" to Color(0xFFA78BFA),
    "docs" to Color(0xFFA8A8B8),
    "email" to Color(0xFFA78BFA),
    "social" to Color(0xFFF472B6),
    "music" to Color(0xFF34D399),
    "gaming" to Color(0xFFFBBF24),
    "billing" to Color(0xFF22D3EE),
    "dns" to Color(0xFF22D3EE),
    "cc" to Color(0xFFF59E0B),
    "ssh" to Color(0xFF94A3B8),
    "ci" to Color(0xFF94A3B8),
    "office" to Color(0xFF3B82F6),
    "home" to Color(0xFF3B82F6),
    "crypto" to Color(0xFFF59E0B),
    "bank" to Color(0xFF34D399),
    "id" to Color(0xFFF472B6),
    "travel" to Color(0xFF22D3EE),
    "design" to Color(0xFFA78BFA),
    "shared" to Color(0xFF10B981),
    "danger" to Color(0xFFEF4444),
)

fun tagColor(id: String): Color {
    FIXED[id]?.let { return it }
    // Unknown tags get a stable fallback color from a non-negative string hash
    var h = 0
    // For example, "a" gives h = 97, and 97 % 7 = 6 selects the last fallback color. An empty id
    // leaves h at 0 and picks the first entry.
    for (c in id) h = (h * 31 + c.code) and Int.MAX_VALUE
    return FALLBACK[h % FALLBACK.size]
}

@Composable
fun SVTag(text: String, color: Color = SVViolet400, onClick: (() -> Unit)? = null) {
    val fonts = LocalSVFonts.current
    Row(
        modifier = Modifier
            .height(22.dp)
            .background(color.copy(alpha = 0.16f), RoundedCornerShape(6.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = color,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fonts.mono,
        )
    }
}

@Composable
fun SVTagBox(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The box has no size of its own, so the caller's modifier decides the area that content is
    // centered in.
    Box(modifier = modifier, contentAlignment = Alignment.Center) { content() }
}
