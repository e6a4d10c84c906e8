/*
 * Draws the two trailing icon buttons of a password field: one replaces the password and the other
 * toggles whether it is shown. Both act only by writing the two MutableState objects passed in.
 * The surrounding field must read passwordState for its text and showPwState for its masking to
 * reflect the changes.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.qualafen.passwordmanager.ui.theme.SVPalette
import com.qualafen.passwordmanager.ui.theme.SVPrimary

internal class PasswordRowContent(
    private val passwordState: MutableState<String>,
    private val showPwState: MutableState<Boolean>,
    private val palette: SVPalette,
) {
    @Composable
    operator fun invoke() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Replaces the password field with a freshly generated one
            val onGenerate: () -> Unit =
                remember { { passwordState.value = generatePassword() } }
            // Tapping overwrites whatever the user typed, with no confirmation step.
            IconButton(
                onClick = onGenerate,
                content = {
                    Icon(
                        imageVector = Icons.Outlined.Refresh,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = SVPrimary,
                    )
                },
            )
            // Reads the current value at click time, so repeated taps alternate between shown and
            // hidden.
            val onToggle: () -> Unit =
                remember {
                    {
                        showPwState.value =
                            !showPwState.value
                    }
                }
            IconButton(onClick = onToggle) {
                // The icon shows what the tap will do: the crossed-out eye while the password is
                // visible, the plain eye while it is hidden.
                Icon(
                    imageVector =
                        if (showPwState.value) {
                            Icons.Outlined.VisibilityOff
                        } else {
                            Icons.Outlined.Visibility
                        },
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = palette.text3,
                )
            }
        }
    }
}
