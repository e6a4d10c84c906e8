/*
 * Renders the one-time code card in an entry's detail list: a countdown ring, the current code
 * split into groups, the seconds left, and a copy button. totpSec and totpCode are read through
 * MutableState, so the card recomposes whenever their owner updates them. This class only reads
 * them. Copying goes through copyEntryField with the key "totp", and the same copied state decides
 * the button label.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualafen.passwordmanager.data.models.DecryptedEntry
import com.qualafen.passwordmanager.ui.components.SVButton
import com.qualafen.passwordmanager.ui.components.SVButtonSize
import com.qualafen.passwordmanager.ui.components.SVButtonVariant
import com.qualafen.passwordmanager.ui.components.SVTOTPRing
import com.qualafen.passwordmanager.ui.theme.SVCyan
import com.qualafen.passwordmanager.ui.theme.SVFonts
import com.qualafen.passwordmanager.ui.theme.SVPalette
import com.qualafen.passwordmanager.viewmodel.ActivityViewModel

/**
 * The entry, clipboard and activityVm are only passed on to copyEntryField. None of them is read
 * here directly.
 */
internal class TotpSection(
    private val totpSec: MutableState<Int>,
    private val fonts: SVFonts,
    private val palette: SVPalette,
    private val totpCode: MutableState<String>,
    private val copied: MutableState<String?>,
    private val clipboard: ClipboardManager,
    private val activityVm: ActivityViewModel,
    private val entry: DecryptedEntry,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .background(SVCyan.copy(alpha = 0.10f), RoundedCornerShape(14.dp))
                .border(1.dp, SVCyan.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The ring takes the raw seconds remaining, the same value shown in the text below it,
            // so both stay in step on each recomposition.
            SVTOTPRing(totpSec.value, size = 64.dp, color = SVCyan)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text("ONE-TIME CODE", color = SVCyan, fontSize = 11.sp, fontFamily = fonts.mono, letterSpacing = 0.5.sp)
                // Show the code in groups of three digits
                val formattedCode = totpCode.value.chunked(3).joinToString(" ")
                // For example, "123456" becomes "123 456" and a seven-character "1234567" becomes
                // "123 456 7". An empty code yields an empty string.
                Text(
                    formattedCode,
                    color = palette.text,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = fonts.mono,
                    letterSpacing = 4.sp,
                )
                Text("refreshes in ${totpSec.value}s", color = palette.text3, fontSize = 11.sp, fontFamily = fonts.mono)
            }
            // The label reads "Copied" only while copied holds "totp". Once a copy stores a
            // different key, such as "u", or copied is null, this button shows "Copy" again.
            SVButton(
                if (copied.value == "totp") "Copied" else "Copy",
                { copyEntryField(clipboard, activityVm, entry, copied, "totp", totpCode.value) },
                variant = SVButtonVariant.Cyan,
                size = SVButtonSize.Sm,
            )
        }
    }
}
