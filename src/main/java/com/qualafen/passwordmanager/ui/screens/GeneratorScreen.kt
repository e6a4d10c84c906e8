/*
 * Shows a password generator screen whose options live in remembered Compose state. A
 * LaunchedEffect keyed on every option calls the local generate(), so any change to length or
 * character rules produces a new password. generate() builds an alphabet from the enabled sets,
 * draws each character with SecureRandom, then stores the result as the current output and at the
 * head of a short history. The rest of the layout reads that state: the card shows the output with
 * its strength score and copy/regen buttons, the slider and switches write back to the options,
 * and a recent list shows older history entries.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualafen.passwordmanager.ui.components.SVButton
import com.qualafen.passwordmanager.ui.components.SVButtonVariant
import com.qualafen.passwordmanager.ui.components.SVStrengthBar
import com.qualafen.passwordmanager.ui.components.scorePassword
import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.SVPrimaryLight
import com.qualafen.passwordmanager.ui.theme.SVViolet400

import java.security.SecureRandom
import kotlin.math.roundToInt

@Composable
fun GeneratorContent() {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    val clipboard = LocalClipboardManager.current

    // Uses plain remember, so these values reset when the composable leaves composition; the
    // slider keeps length within 8..64.
    var length by remember { mutableStateOf(20) }
    var upper by remember { mutableStateOf(true) }
    var lower by remember { mutableStateOf(true) }
    var num by remember { mutableStateOf(true) }
    var sym by remember { mutableStateOf(true) }
    var excludeSimilar by remember { mutableStateOf(true) }
    var output by remember { mutableStateOf("") }
    var history by remember { mutableStateOf(listOf<String>()) }

    // Local function that reads the current option values; it is called both from the
    // LaunchedEffect and directly by the Regen button, which needs the direct call because
    // unchanged options would not restart the effect.
    fun generate() {
        var alpha = ""
        if (upper) alpha += "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        if (lower) alpha += "abcdefghijklmnopqrstuvwxyz"
        if (num) alpha += "0123456789"
        if (sym) alpha += "!@#\$%^&*()-_+=<>?"
        if (excludeSimilar) alpha = alpha.replace(Regex("[0OIl1]"), "")
        // Runs after the exclusion step, so if every set is switched off the fallback is the full
        // lowercase alphabet, including l.
        if (alpha.isEmpty()) alpha = "abcdefghijklmnopqrstuvwxyz"
        val rng = SecureRandom()
        // Each position is an independent uniform draw over the alphabet, so characters can repeat
        // and a chosen set is not guaranteed to appear in a given password.
        val pw = (0 until length).map { alpha[rng.nextInt(alpha.length)] }.joinToString("")
        output = pw
        // Newest first and capped at 8, so history[0] always equals output right after a run.
        history = (listOf(pw) + history).take(8)
    }

    // Regenerate whenever any option changes
    LaunchedEffect(length, upper, lower, num, sym, excludeSimilar) {
        // Runs on first composition as well, which fills output before the user does anything;
        // until then output is empty, which the display card handles with a placeholder.
        generate()
    }

    // Recomputed from output on every recomposition, so it always matches the password on screen.
    val score = scorePassword(output)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.bg)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 80.dp)
    ) {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text("Strong, unique passwords", color = palette.text3, fontSize = 12.sp, fontFamily = fonts.mono)
            Text("Generator", color = palette.text, fontSize = 26.sp, fontFamily = fonts.display)
        }

        // Generated display card
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .background(SVViolet400.copy(alpha = 0.1f), RoundedCornerShape(14.dp))
                .border(1.dp, SVViolet400.copy(alpha = 0.3f), RoundedCornerShape(14.dp))
                .padding(16.dp)
        ) {
            Text("GENERATED", color = SVPrimaryLight, fontSize = 11.sp, fontFamily = fonts.mono, letterSpacing = 0.5.sp)
            Spacer(Modifier.height(6.dp))
            // An em dash stands in while output is still empty.
            Text(
                output.ifEmpty { "—" },
                color = palette.text, fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = fonts.mono, letterSpacing = 0.5.sp
            )
            // The strength bar is hidden until a password exists.
            if (output.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                SVStrengthBar(score)
            }
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Takes weight 1f so it fills the row space not used by the Regen button.
                SVButton(
                    "Copy",
                    onClick = { clipboard.setText(AnnotatedString(output)) },
                    modifier = Modifier.weight(1f),
                    icon = { Icon(Icons.Outlined.ContentCopy, null, Modifier.size(16.dp)) }
                )
                // Sized to its own content, with no weight.
                SVButton(
                    "Regen",
                    onClick = { generate() },
                    variant = SVButtonVariant.Secondary,
                    icon = { Icon(Icons.Filled.Refresh, null, Modifier.size(16.dp)) }
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        // Length card
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .background(palette.card, RoundedCornerShape(14.dp))
                .border(1.dp, palette.border, RoundedCornerShape(14.dp))
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Length", modifier = Modifier.weight(1f), color = palette.text, fontSize = 14.sp)
                // Shows the rounded length state rather than the raw slider position.
                Text("$length", color = SVPrimaryLight, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = fonts.mono)
            }
            // steps = 55 places a stop at every integer from 8 to 64 (57 positions); a stop's value
            // may land just below its whole number, so it is rounded.
            Slider(
                value = length.toFloat(),
                onValueChange = { length = it.roundToInt() },
                valueRange = 8f..64f,
                steps = 55
            )
            // End labels match the slider's valueRange bounds.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("8", color = palette.text3, fontSize = 11.sp, fontFamily = fonts.mono)
                Text("64", color = palette.text3, fontSize = 11.sp, fontFamily = fonts.mono)
            }
        }

        Spacer(Modifier.height(12.dp))

        // Character rules card
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .background(palette.card, RoundedCornerShape(14.dp))
                .border(1.dp, palette.border, RoundedCornerShape(14.dp))
                .padding(8.dp)
        ) {
            // Each switch writes its flag, which is a LaunchedEffect key, so toggling regenerates
            // immediately.
            ToggleRow("Uppercase A-Z", upper) { upper = it }
            ToggleRow("Lowercase a-z", lower) { lower = it }
            ToggleRow("Numbers 0-9", num) { num = it }
            ToggleRow("Symbols !@#\$", sym) { sym = it }
            // last = true suppresses the divider under the final row.
            ToggleRow("Exclude similar (0/O, l/1)", excludeSimilar, last = true) { excludeSimilar = it }
        }

        Spacer(Modifier.height(12.dp))

        // Recent
        if (history.size > 1) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .background(palette.card, RoundedCornerShape(14.dp))
                    .border(1.dp, palette.border, RoundedCornerShape(14.dp))
                    .padding(16.dp)
            ) {
                Text("RECENT", color = palette.text3, fontSize = 11.sp, fontFamily = fonts.mono, letterSpacing = 0.5.sp)
                Spacer(Modifier.height(8.dp))
                // Skips history[0], the password already shown in the card above, so at most 7
                // older entries are listed.
                history.drop(1).forEach { p ->
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(p, modifier = Modifier.weight(1f), color = palette.text2, fontSize = 12.sp, fontFamily = fonts.mono)
                        // Copies that particular history entry, not the current output.
                        IconButton(onClick = { clipboard.setText(AnnotatedString(p)) }) {
                            Icon(Icons.Outlined.ContentCopy, null, Modifier.size(14.dp), tint = palette.text3)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Draws a label beside a Switch whose checked state comes entirely from the caller; the switch
 * reports the new value through onChange and only shows it once the caller updates on. A 1dp
 * divider is drawn under the row unless last is true.
 */
@Composable
private fun ToggleRow(label: String, on: Boolean, last: Boolean = false, onChange: (Boolean) -> Unit) {
    val palette = LocalSVPalette.current
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(label, modifier = Modifier.weight(1f), color = palette.text, fontSize = 14.sp)
            Switch(checked = on, onCheckedChange = onChange)
        }
        // A full-width 1dp box tinted with the border colour serves as the separator between rows.
        if (!last) Box(Modifier.fillMaxWidth().height(1.dp).background(palette.border))
    }
}
