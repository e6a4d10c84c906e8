/*
 * Supplies the vault list's activity icon as a ready-made composable slot whose tint comes from
 * the given palette.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.qualafen.passwordmanager.ui.theme.SVPalette

/**
 * This is a plain function, not a composable; it captures the palette and returns a lambda that a
 * composable slot parameter can draw later.
 */
internal fun vaultListActivityIcon(
    palette: SVPalette,
): @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.History,
        contentDescription = "Activity",
        tint = palette.text2,
        modifier = Modifier.size(22.dp),
    )
}
