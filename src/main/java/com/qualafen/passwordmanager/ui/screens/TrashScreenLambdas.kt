/*
 * Defines fixed composable content as top-level vals, so each lambda is built once and the same
 * instance is handed to every caller. This avoids creating a new lambda object on each
 * recomposition.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Stateless `@Composable` content lambdas used by [TrashScreen].
 */
internal val LeadingIconPlaceholder: @Composable () -> Unit = { Box(Modifier.size(20.dp)) }

internal val DaysLeftSuffix: @Composable () -> Unit = {
    Text("d", style = MaterialTheme.typography.labelSmall)
}

/**
 * A null content description makes accessibility services announce nothing for this icon, so any
 * spoken label has to come from the control that contains it.
 */
internal val DeleteForeverIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.DeleteForever, null, Modifier.size(14.dp))
}
