package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.qualafen.passwordmanager.ui.components.tagColor

// One tag chip: a FilterChipPill tinted with the tag's colour. Tapping the
// selected tag again clears the filter.
internal class TagItemContent(
    private val items: List<@JvmSuppressWildcards Any?>,
    private val tagFilter: String?,
    private val onTagChange: (String?) -> Unit,
) {
    @Composable operator fun LazyItemScope.invoke(index: Int) {
        // Items must be Strings, or this cast throws ClassCastException.
        val tag = items[index] as String
        // Matching is exact string equality. The "#" prefix is only added to the label, not to the
        // value passed back.
        FilterChipPill(
            selected = tagFilter == tag,
            label = "#" + tag,
            onClick = { onTagChange(if (tagFilter == tag) null else tag) },
            tint = tagColor(tag),
        )
    }
}
