/*
 * Shows the entry's username as a detail row whose copy action hands the value to copyEntryField
 * under the key "u".
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager

import com.qualafen.passwordmanager.data.models.DecryptedEntry
import com.qualafen.passwordmanager.viewmodel.ActivityViewModel

internal class UsernameSection(
    private val entry: DecryptedEntry,
    private val clipboard: ClipboardManager,
    private val activityVm: ActivityViewModel,
    private val copied: MutableState<String?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The row is marked copied only while the copied state equals "u". Any other key, or null,
        // shows it as not copied.
        FieldDetailRow(
            label = "Username",
            value = entry.username,
            onCopy = { copyEntryField(clipboard, activityVm, entry, copied, "u", entry.username) },
            copied = copied.value == "u",
        )
    }
}
