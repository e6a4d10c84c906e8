package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.qualafen.passwordmanager.data.models.FolderResponse
import com.qualafen.passwordmanager.ui.components.SVButton
import com.qualafen.passwordmanager.ui.components.SVButtonSize
import com.qualafen.passwordmanager.ui.components.SVButtonVariant
import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.SVPrimary
import com.qualafen.passwordmanager.viewmodel.FolderViewModel

/**
 * Folders management screen — list as a tree, create, rename, move, delete.
 */
@Composable
fun FoldersContent(onBack: () -> Unit) {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    // The view model is scoped to the nearest ViewModelStoreOwner, so its state outlives
    // recomposition of this screen.
    val vm: FolderViewModel = viewModel()
    val state by vm.state.collectAsState()

    // Keyed on Unit, so load runs once when this screen enters composition, not on every
    // recomposition; leaving and re-entering the screen loads again.
    LaunchedEffect(Unit) { vm.load() }

    // UI-only dialog state
    var createTarget by remember { mutableStateOf<CreateTarget?>(null) }
    // Each non-null field below opens its own dialog. The handlers clear one before setting
    // another, so only one of editing, moving and deleting is set at a time.
    var editing by remember { mutableStateOf<FolderResponse?>(null) }
    var moving by remember { mutableStateOf<FolderResponse?>(null) }
    var deleting by remember { mutableStateOf<FolderResponse?>(null) }

    // The Box lets the FAB float over the header and list at the bottom-end corner.
    Box(Modifier.fillMaxSize().background(palette.bg)) {
        Column(Modifier.fillMaxSize()) {
            // Header
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.Outlined.ArrowBack, "Back", tint = palette.text)
                }
                Spacer(Modifier.width(4.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "Folders",
                        color = palette.text,
                        fontFamily = fonts.display,
                        fontSize = 22.sp,
                    )
                    val count = state.folders.size
                    // Zero folders shows a hint instead of a count; 1 gives "1 folder" and 3 gives
                    // "3 folders".
                    Text(
                        if (count == 0) "Group entries into a tree."
                        else "$count folder" + if (count == 1) "" else "s",
                        color = palette.text3,
                        fontFamily = fonts.mono,
                        fontSize = 11.sp,
                    )
                }
            }

            // List
            if (state.folders.isEmpty() && !state.loading) {
                // The empty message waits for loading to finish. While folders are still loading,
                // the list branch below is shown instead, with no rows.
                Box(
                    Modifier.fillMaxSize().padding(40.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Outlined.FolderOpen,
                            null,
                            modifier = Modifier.size(48.dp),
                            tint = palette.text3,
                        )
                        Spacer(Modifier.height(12.dp))
                        Text("No folders yet", color = palette.text2, fontSize = 14.sp)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Tap + to create your first folder.",
                            color = palette.text3,
                            fontFamily = fonts.mono,
                            fontSize = 11.sp,
                        )
                    }
                }
            } else {
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                    // The tree is flattened again on every recomposition. Row ids are used as lazy
                    // keys, so they must be unique across the flattened list, or LazyColumn fails.
                    val rows = flattenTree(state.tree)
                    items(rows, key = { it.id }) { row ->
                        FolderRow(
                            row = row,
                            onOpenMenu = { editing = row.folder },
                            onCreateChild = { createTarget = CreateTarget(row.folder) },
                            onMove = { moving = row.folder },
                            onDelete = { deleting = row.folder },
                        )
                    }
                }
            }
        }

        // FAB — top-level create.
        FloatingActionButton(
            onClick = { createTarget = CreateTarget(null) },
            modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
            containerColor = SVPrimary,
            contentColor = Color.White,
        ) {
            Icon(Icons.Default.Add, null)
        }
    }

    // ── Create dialog ─────────────────────────────────────────────────────
    createTarget?.let { target ->
        val parent = target.parent
        // A null parent means a top-level folder, which is also what the FAB requests.
        val title = if (parent == null) "New folder" else "New subfolder of ${parent.name}"
        FolderEditDialog(
            title = title,
            initialName = "",
            confirmLabel = "Create",
            onDismiss = { createTarget = null },
            onConfirm = { name ->
                vm.create(name, parentId = parent?.id) {
                    // The create dialog closes only from the completion callback given to
                    // vm.create. Rename, move and delete close their dialogs at once instead.
                    createTarget = null
                }
            },
        )
    }

    // ── Rename menu → Save / Move / Delete ───────────────────────────────
    editing?.let { target ->
        FolderEditDialog(
            title = "Rename folder",
            initialName = target.name,
            confirmLabel = "Save",
            onDismiss = { editing = null },
            onConfirm = { newName ->
                if (newName != target.name) vm.rename(target.id, newName)
                editing = null
            },
            extra = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Clearing editing before setting moving swaps the rename dialog for the move
                    // dialog rather than stacking them.
                    SVButton(
                        "Move",
                        onClick = {
                            editing = null
                            moving = target
                        },
                        variant = SVButtonVariant.Secondary,
                        size = SVButtonSize.Sm,
                    )
                    // Clearing editing before setting deleting swaps the rename dialog for the
                    // delete dialog.
                    SVButton(
                        "Delete",
                        onClick = {
                            editing = null
                            deleting = target
                        },
                        variant = SVButtonVariant.Danger,
                        size = SVButtonSize.Sm,
                    )
                }
            },
        )
    }

    // ── Move dialog ──────────────────────────────────────────────────────
    moving?.let { target ->
        MoveFolderDialog(
            target = target,
            folders = state.folders,
            tree = state.tree,
            pathOf = { vm.pathOf(it) },
            onDismiss = { moving = null },
            onMove = { newParent ->
                vm.move(target.id, newParent)
                moving = null
            },
        )
    }

    // ── Delete dialog ─────────────────────────────────────────────────────
    deleting?.let { target ->
        DeleteFolderDialog(
            folder = target,
            onDismiss = { deleting = null },
            onDelete = { mode ->
                vm.delete(target.id, mode)
                deleting = null
            },
        )
    }
}
