/*
 * Renders one selectable chip of the entry-type picker inside a lazy list, picked by index into
 * EntryType.entries. Each chip reads the shared typeState to decide its highlight and writes that
 * same state when tapped. Every chip in the list therefore recomposes with the new selection, and
 * only the chip matching the state is drawn as selected.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualafen.passwordmanager.data.models.EntryType
import com.qualafen.passwordmanager.ui.theme.SVFonts
import com.qualafen.passwordmanager.ui.theme.SVPalette
import com.qualafen.passwordmanager.ui.theme.SVPrimary
import com.qualafen.passwordmanager.ui.theme.SVPrimaryLight

internal class EntryTypeItemContent(
    private val palette: SVPalette,
    private val typeState: MutableState<EntryType>,
    private val fonts: SVFonts,
) {
    @Composable
    operator fun LazyItemScope.invoke(
        idx: Int,
    ) {
        // idx must lie in 0 until EntryType.entries.size, otherwise the list lookup throws.
        val et: EntryType = EntryType.entries[idx]
        // Identity comparison is enough here because enum constants are singletons.
        val selected: Boolean = typeState.value === et
        // Selecting a chip switches the form to that entry type
        val onClick: () -> Unit =
            remember(et) { { typeState.value = et } }
        // clickable comes first so taps register across the border and padding, and padding comes
        // last so it insets the text inside the border; selected chips get a 16% primary fill and
        // a 70% primary border.
        val modifier: Modifier =
            Modifier.clickable(onClick = onClick).background(
                if (selected) SVPrimary.copy(alpha = 0.16f) else palette.card,
                shape =
                    RoundedCornerShape(10.dp),
            ).border(
                1.dp,
                if (selected) SVPrimary.copy(alpha = 0.7f) else palette.border,
                RoundedCornerShape(10.dp),
            ).padding(horizontal = 12.dp, vertical = 8.dp)
        Box(modifier = modifier, contentAlignment = Alignment.Center) {
            Text(
                text = et.label,
                color = if (selected) SVPrimaryLight else palette.text2,
                fontSize = 12.sp,
                fontFamily = fonts.ui,
            )
        }
    }
}
