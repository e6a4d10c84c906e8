/*
 * Renders one smart-filter chip in a lazy list, shown as selected when the current filter equals
 * this chip's id, and reports that id when clicked.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.qualafen.passwordmanager.viewmodel.SmartFilter

@Composable
internal fun LazyItemScope.SmartFilterChip(
  smart: SmartFilter,
  id: SmartFilter,
  label: String,
  onSmartChange: (SmartFilter) -> Unit
) {
  FilterChipPill(
    smart == id,
    label,
    { onSmartChange(id) }
  )
}
