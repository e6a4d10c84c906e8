/*
 * Renders a horizontally scrolling row of preset filter chips inside a lazy list item. The current
 * SmartFilter comes from the caller, and a tap only reports the chosen value through
 * onSmartChange, so the owner keeps the state.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.qualafen.passwordmanager.viewmodel.SmartFilter

// Smart filter chips (all/favorites/recent/weak/reused/stale), one item per filter.
internal class SmartFilterRowContent(
    private val smart: SmartFilter,
    private val onSmartChange: (SmartFilter) -> Unit,
) {
    @Composable operator fun LazyItemScope.invoke() {
        val smartChips =
            listOf(
                SmartFilter.ALL to "All",
                SmartFilter.FAVORITES to "Favorites",
                SmartFilter.RECENT to "Recent",
                SmartFilter.WEAK to "Weak",
                SmartFilter.REUSED to "Reused",
                SmartFilter.STALE to "Stale",
            )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each enum value is its item key, so the keys stay unique and stable across
            // recompositions.
            smartChips.forEach { (id, label) ->
                item(key = id) {
                    // Tapping the chip that is already selected reports the same filter again and
                    // never clears it to null.
                    FilterChipPill(
                        selected = smart == id,
                        label = label,
                        onClick = { onSmartChange(id) },
                    )
                }
            }
        }
    }
}
