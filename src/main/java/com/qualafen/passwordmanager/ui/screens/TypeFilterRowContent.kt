/*
 * Draws an 8 dp gap and then a horizontal row of chips for filtering by entry type inside a lazy
 * list item. Selection state comes from the caller, and taps only report the new value through
 * onTypeChange, where null means no type filter.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.qualafen.passwordmanager.data.models.EntryType

// Entry-type filter chips: "All types" plus one chip per EntryType. Tapping the
// selected type again clears the filter.
internal class TypeFilterRowContent(
    private val typeFilter: EntryType?,
    private val onTypeChange: (EntryType?) -> Unit,
) {
    @Composable operator fun LazyItemScope.invoke() {
        Spacer(Modifier.height(8.dp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // This fixed string key must differ from every EntryType key, because LazyRow rejects
            // duplicate item keys.
            item(key = "type-all") {
                FilterChipPill(
                    selected = typeFilter == null,
                    label = "All types",
                    onClick = { onTypeChange(null) },
                )
            }
            // Adds one chip per enum constant in declaration order, each keyed by et.key.
            EntryType.values().forEach { et ->
                item(key = et.key) {
                    FilterChipPill(
                        selected = typeFilter == et,
                        label = et.label,
                        onClick = { onTypeChange(if (typeFilter == et) null else et) },
                    )
                }
            }
        }
    }
}
