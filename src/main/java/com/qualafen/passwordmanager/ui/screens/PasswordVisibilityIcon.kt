/*
 * Draws the eye icon for a password field's show/hide control. It reads showPw on each composition
 * and never changes it, so the toggling is left to whoever owns that state.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.qualafen.passwordmanager.ui.theme.SVPalette

internal class PasswordVisibilityIcon(
    private val palette: SVPalette,
    private val showPw: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // When showPw is true, the crossed-out eye and "Hide" appear, so the icon names the action
        // a tap would take.
        Icon(
            if (showPw.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
            if (showPw.value) "Hide" else "Show",
            Modifier.size(16.dp),
            tint = palette.text3,
        )
    }
}
