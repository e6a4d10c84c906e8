package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.qualafen.passwordmanager.ui.components.SVButton
import com.qualafen.passwordmanager.ui.components.SVButtonSize
import com.qualafen.passwordmanager.ui.components.SVButtonVariant
import com.qualafen.passwordmanager.ui.components.SVField
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette

/** Create-or-rename dialog. [extraActions], if non-null, is rendered below
 *  the name field, after a 12dp spacer. The confirm button is enabled only
 *  for a trimmed name of 1 to 120 characters. */
@Composable
private fun FolderEditDialog(
    title: String,
    initialName: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    extraActions: (@Composable () -> Unit)? = null,
) {
    val palette = LocalSVPalette.current
    // Not keyed on initialName, so a later change to it does not reset the text being edited. The
    // draft keeps its spaces until confirm.
    var name by remember { mutableStateOf(initialName) }
    // The enable check and onConfirm both trim, so the limit applies to the trimmed name. For
    // example, two spaces plus 120 letters stays enabled and confirms as the 120 letters.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            SVButton(
                label = confirmLabel,
                onClick = { onConfirm(name.trim()) },
                size = SVButtonSize.Sm,
                enabled = name.trim().isNotEmpty() && name.trim().length <= 120,
            )
        },
        dismissButton = {
            SVButton(
                label = "Cancel",
                onClick = onDismiss,
                variant = SVButtonVariant.Secondary,
                size = SVButtonSize.Sm,
            )
        },
        title = {
            Text(title, color = palette.text)
        },
        text = {
            Column {
                // A blank or all-space entry leaves confirm disabled.
                SVField(
                    value = name,
                    onValueChange = { name = it },
                    label = "Name",
                )
                // The spacer is added only with extra actions, so no gap follows the field
                // otherwise.
                if (extraActions != null) {
                    Spacer(Modifier.height(12.dp))
                    extraActions()
                }
            }
        },
        containerColor = palette.panel,
    )
}
