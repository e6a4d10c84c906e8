package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Stateless `@Composable` content lambdas used by [VaultScreen].
 */
internal val VaultFab: @Composable () -> Unit = {
    Icon(Icons.Outlined.Add, "Add entry", Modifier.size(28.dp), tint = Color.White)
}
