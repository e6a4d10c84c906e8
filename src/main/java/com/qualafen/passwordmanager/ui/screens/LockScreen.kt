/*
 * Draws the unlock screen, taking palette, fonts and dark mode from composition locals and
 * watching the view model's busy and error flows. The typed password and its show/hide flag live
 * in remembered local state, so they survive recomposition. The Unlock button passes the current
 * text to viewModel.unlock, and the sign-out row calls viewModel.logout. The screen shows how
 * those calls turn out only through the busy and error values it collects.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualafen.passwordmanager.ui.components.SVButton
import com.qualafen.passwordmanager.ui.components.SVButtonSize
import com.qualafen.passwordmanager.ui.components.SVField
import com.qualafen.passwordmanager.ui.components.SVLogo
import com.qualafen.passwordmanager.ui.theme.LocalDarkMode
import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.SVDanger
import com.qualafen.passwordmanager.ui.theme.SVViolet400
import com.qualafen.passwordmanager.viewmodel.AuthViewModel

/** Re-entry lock for a known account ([email]): asks for the master password again to unlock the vault,
 * or lets the user sign out instead. */
@Composable
fun LockScreen(email: String, viewModel: AuthViewModel) {
    val p = LocalSVPalette.current
    val f = LocalSVFonts.current
    val dark = LocalDarkMode.current
    // Both flows are collected as Compose state, so each new value from the view model recomposes
    // the screen: busy controls the button's label and enabled flag, and error controls the
    // warning row.
    val busy by viewModel.busy.collectAsState()
    val error by viewModel.error.collectAsState()
    // The password starts empty, so Unlock starts disabled. Nothing here clears it after an
    // attempt, so a failed unlock leaves the typed text in the field.
    var pw by remember { mutableStateOf("") }
    // Starts false, so input is masked until the user taps the eye icon.
    var show by remember { mutableStateOf(false) }

    // Two backgrounds stack: the solid p.bg goes down first, then a violet radial glow fading to
    // transparent is painted over it. Dark mode uses alpha 0.18 and light mode 0.10, so the glow
    // is stronger on dark backgrounds.
    Box(
        Modifier
            .fillMaxSize()
            .background(p.bg)
            .background(Brush.radialGradient(if (dark) listOf(SVViolet400.copy(alpha = 0.18f), Color.Transparent) else listOf(SVViolet400.copy(alpha = 0.10f), Color.Transparent), radius = 800f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.padding(horizontal = 24.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.size(72.dp).background(p.card, RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.Center,
            ) { SVLogo(size = 36.dp, gradient = true) }
            Spacer(Modifier.height(14.dp))
            Text("Vault locked", color = p.text, fontFamily = f.display, fontWeight = FontWeight.Bold, fontSize = 22.sp)
            Spacer(Modifier.height(6.dp))
            Text(email, color = p.text3, fontFamily = f.mono, fontSize = 12.sp)

            Spacer(Modifier.height(28.dp))
            Column(Modifier.fillMaxWidth().background(p.card, RoundedCornerShape(14.dp)).padding(20.dp)) {
                SVField(
                    value = pw,
                    onValueChange = { pw = it },
                    label = "Master password",
                    mono = true,
                    visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
                    trailing = {
                        IconButton(onClick = { show = !show }) {
                            // The icon shows what a tap will do: while the text is revealed it
                            // shows VisibilityOff. The transformation only changes what is drawn,
                            // and pw always holds the real text.
                            Icon(if (show) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility, null, Modifier.size(18.dp), tint = p.text3)
                        }
                    },
                )
                // The warning row exists only while error is non-null and vanishes once the view
                // model sets it back to null.
                if (error != null) {
                    Spacer(Modifier.height(10.dp))
                    Row(
                        Modifier.fillMaxWidth().background(SVDanger.copy(alpha = 0.08f), RoundedCornerShape(10.dp)).padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Outlined.WarningAmber, null, Modifier.size(14.dp), tint = SVDanger)
                        Spacer(Modifier.width(6.dp))
                        // error is a delegated property, so Kotlin cannot smart-cast it after the
                        // null check above, and the elvis fallback is needed to pass a non-null
                        // String.
                        Text(error ?: "", color = SVDanger, fontSize = 13.sp)
                    }
                }
                Spacer(Modifier.height(14.dp))
                // enabled needs both !busy and a non-blank password. For example, pw = "   " gives
                // isNotBlank() == false, so the button stays disabled, and a tap cannot start a
                // second unlock while one is running.
                SVButton(
                    text = if (busy) "Unlocking…" else "Unlock",
                    onClick = { viewModel.unlock(pw) },
                    size = SVButtonSize.Lg,
                    icon = { Icon(Icons.Outlined.LockOpen, null, Modifier.size(16.dp)) },
                    full = true,
                    enabled = !busy && pw.isNotBlank(),
                )
            }

            Spacer(Modifier.height(10.dp))
            // clickable comes before padding, so the 8dp padding is part of the tap area. Sign-out
            // has no busy check and stays available during an unlock.
            Box(Modifier.fillMaxWidth().clickable { viewModel.logout() }.padding(8.dp), contentAlignment = Alignment.Center) {
                Text("Sign out instead", color = p.text3, fontFamily = f.mono, fontSize = 12.sp)
            }
        }
    }
}
