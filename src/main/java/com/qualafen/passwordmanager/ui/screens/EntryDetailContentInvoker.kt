package com.qualafen.passwordmanager.ui.screens

import androidx.compose.runtime.Composer

/* compiled from: EntryDetailScreen.kt */
class EntryDetailContentInvoker(
    val title: String,
    val subtitle: String,
    val onClick: () -> Any?,
    val isEnabled: Boolean,
    val leading: (Composer, Int) -> Any?,
    val trailing: (Composer, Int) -> Any?,
    val selected: Boolean,
    val changedFlags: Int,
    val defaultFlags: Int,
) : (Composer, Int) -> Any? {

    /**
     * Replays the captured arguments into entryDetailScreenContent, passing the stored flags
     * alongside the composer's own changed value, not in place of it.
     */
    override fun invoke(composer: Composer, changed: Int): Any? {
        return entryDetailScreenContent(title, subtitle, onClick, isEnabled, leading, trailing, selected, changedFlags, defaultFlags, composer, changed)
    }
}
