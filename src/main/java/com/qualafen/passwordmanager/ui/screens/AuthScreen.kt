/*
 * Renders the sign-in and create-vault form and hands the entered credentials to AuthViewModel.
 * The form fields live in local remembered state. Only busy and error come from the view model, as
 * collected state. A single tab string picks one of two layouts: register adds a confirm field, a
 * strength bar and a warning, while login adds a trust-device checkbox. The submit button is gated
 * by canSubmit and calls either register or login with the trimmed email. Any error the view model
 * publishes appears in a red banner above the button.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualafen.passwordmanager.ui.components.SVButton
import com.qualafen.passwordmanager.ui.components.SVButtonSize
import com.qualafen.passwordmanager.ui.components.SVField
import com.qualafen.passwordmanager.ui.components.SVStrengthBar
import com.qualafen.passwordmanager.ui.components.SVWordmark
import com.qualafen.passwordmanager.ui.components.scorePassword
import com.qualafen.passwordmanager.ui.theme.LocalDarkMode
import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.SVDanger
import com.qualafen.passwordmanager.ui.theme.SVViolet400
import com.qualafen.passwordmanager.ui.theme.SVWarning
import com.qualafen.passwordmanager.viewmodel.AuthViewModel

/**
 * Typed input survives recomposition through remember, but nothing here writes it back to the view
 * model until the button is pressed.
 */
@Composable
fun AuthScreen(viewModel: AuthViewModel) {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    val dark = LocalDarkMode.current
    // collectAsState without an initial value works on StateFlows, so each emission recomposes the
    // screen. busy disables the button and swaps its label, and a non-null error shows the banner.
    val busy by viewModel.busy.collectAsState()
    val error by viewModel.error.collectAsState()

    // tab holds only "login" or "register". Every branch compares against these literals, so a new
    // tab id would need handling in the headings, the field block, canSubmit and onClick.
    var tab by remember { mutableStateOf("login") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // confirm is not cleared when switching to login, so a value typed earlier reappears when the
    // user returns to register.
    var confirm by remember { mutableStateOf("") }
    var showPw by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    // rememberMe starts checked and is passed only to login. The register call below always passes
    // true.
    var rememberMe by remember { mutableStateOf(true) }

    // score is recomputed on every recomposition, including keystrokes in other fields. It is
    // displayed only on the register tab once the password is non-empty.
    val score = scorePassword(password)

    // Two backgrounds stack here: the solid palette colour first, then a radial violet glow drawn
    // over it. The glow uses alpha 0.18 in dark mode and 0.10 in light mode, with a radius of 800
    // pixels.
    Box(
        Modifier
            .fillMaxSize()
            .background(palette.bg)
            .background(
                brush = Brush.radialGradient(
                    colors = if (dark) listOf(SVViolet400.copy(alpha = 0.18f), Color.Transparent)
                    else listOf(SVViolet400.copy(alpha = 0.10f), Color.Transparent),
                    radius = 800f,
                )
            ),
    ) {
        // Both paddings come before verticalScroll, so the 56 dp top and 24 dp bottom margins stay
        // fixed while the content scrolls inside them.
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 22.dp, vertical = 0.dp)
                .padding(top = 56.dp, bottom = 24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SVWordmark(18, true)
            Spacer(Modifier.height(28.dp))

            // The heading and subtitle follow tab, so they change as soon as the switcher is
            // tapped.
            Text(
                text = if (tab == "login") "Welcome back." else "Create your vault.",
                color = palette.text,
                fontSize = 30.sp,
                fontFamily = fonts.display,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = if (tab == "login") "Unlock with your master password."
                else "Choose a strong master password. We can't recover it.",
                color = palette.text2,
                fontSize = 14.sp,
                fontFamily = fonts.ui,
            )
            Spacer(Modifier.height(22.dp))

            // 2-tab pill switcher
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(palette.card, RoundedCornerShape(12.dp))
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each pair maps a tab id to its label. Tapping a box sets tab, which switches
                // every tab-dependent part of the form below. The active box gets the card2 fill
                // and the primary text colour.
                listOf("login" to "Sign in", "register" to "Create").forEach { (id, label) ->
                    val active = tab == id
                    Box(
                        Modifier
                            .weight(1f)
                            .height(36.dp)
                            .clickable { tab = id }
                            .background(if (active) palette.card2 else Color.Transparent, RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(label, color = if (active) palette.text else palette.text3, fontSize = 13.sp, fontFamily = fonts.ui)
                    }
                }
            }
            Spacer(Modifier.height(20.dp))

            // The email is stored exactly as typed and trimmed only on submit. Because canSubmit
            // uses isNotBlank, an email of only spaces keeps the button disabled.
            SVField(value = email, onValueChange = { email = it }, label = "Email", placeholder = "you@example.com", keyboardType = KeyboardType.Email)
            Spacer(Modifier.height(12.dp))
            // The eye button toggles showPw between no transformation and password masking. The
            // icon shows VisibilityOff while the text is readable.
            SVField(
                value = password, onValueChange = { password = it },
                label = "Master password",
                mono = true,
                visualTransformation = if (showPw) VisualTransformation.None else PasswordVisualTransformation(),
                trailing = {
                    IconButton(onClick = { showPw = !showPw }) {
                        Icon(
                            if (showPw) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                            contentDescription = null,
                            tint = palette.text3,
                        )
                    }
                },
            )

            // These are register-only extras: a confirm field with its own visibility toggle, the
            // strength bar, and a zero-knowledge warning.
            if (tab == "register") {
                Spacer(Modifier.height(12.dp))
                SVField(
                    value = confirm, onValueChange = { confirm = it },
                    label = "Confirm master password",
                    mono = true,
                    visualTransformation = if (showConfirm) VisualTransformation.None else PasswordVisualTransformation(),
                    trailing = {
                        IconButton(onClick = { showConfirm = !showConfirm }) {
                            Icon(
                                if (showConfirm) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                                contentDescription = null,
                                tint = palette.text3,
                            )
                        }
                    },
                )
                // The strength bar stays hidden until something is typed, so an empty password
                // never shows a score.
                if (password.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    SVStrengthBar(score)
                }
                Spacer(Modifier.height(14.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(SVWarning.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The warning uses SVWarning at 8% alpha for the row background and full
                    // strength for the icon.
                    Icon(Icons.Outlined.WarningAmber, null, Modifier.size(16.dp), tint = SVWarning)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "If you forget your master password, your data cannot be recovered. SecureVault is zero-knowledge.",
                        color = palette.text2,
                        fontSize = 12.sp,
                    )
                }
            } else {
                // These are login-only extras: the trust-device checkbox that feeds rememberMe.
                Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = rememberMe, onCheckedChange = { rememberMe = it })
                    Text("Trust this device · auto-locks 15 min", color = palette.text2, fontSize = 13.sp)
                }
            }

            // The banner appears whenever the view model's error is non-null, whatever tab is
            // selected.
            if (error != null) {
                Spacer(Modifier.height(12.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(SVDanger.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(Icons.Outlined.WarningAmber, null, Modifier.size(16.dp), tint = SVDanger)
                    Spacer(Modifier.width(8.dp))
                    // error is a delegated property, so Kotlin cannot smart-cast it after the null
                    // check. The elvis operator supplies a String instead.
                    Text(error ?: "", color = SVDanger, fontSize = 13.sp)
                }
            }

            Spacer(Modifier.height(20.dp))
            // Login needs only a non-blank email and password. Register also needs at least 12
            // characters and an exact match with confirm. For example, an 11-character password
            // that matches confirm fails, and a 12-character one passes. While busy is true, the
            // button is always disabled.
            val canSubmit =
                !busy && email.isNotBlank() && password.isNotBlank() &&
                    (tab == "login" || (password.length >= 12 && password == confirm))
            // The email is trimmed here but the password is passed unchanged, so leading or
            // trailing spaces stay part of it.
            SVButton(
                text = if (busy) "Please wait…" else if (tab == "login") "Unlock vault" else "Create vault",
                onClick = {
                    if (tab == "register") viewModel.register(email.trim(), password, true)
                    else viewModel.login(email.trim(), password, rememberMe)
                },
                size = SVButtonSize.Lg,
                icon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
                full = true,
                enabled = canSubmit,
            )
            Spacer(Modifier.height(20.dp))
            // This footer line is fixed text and is centred on its own, while the rest of the
            // column aligns to the start edge.
            Text(
                "zero-knowledge · aes-256-gcm · pbkdf2-sha256",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = palette.text3,
                fontSize = 11.sp,
                fontFamily = fonts.mono,
            )
        }
    }
}
