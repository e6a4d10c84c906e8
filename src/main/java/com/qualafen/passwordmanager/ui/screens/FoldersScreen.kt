/*
 * Shows a folder management screen built on FolderViewModel state: a header with the folder count,
 * then either an empty placeholder or the folder tree flattened into an indented list, plus a
 * floating button for top-level creation. FoldersContent keeps four nullable dialog states.
 * Setting one to a folder opens the matching create, rename, move or delete dialog, and that
 * dialog's confirm calls a view-model method and then clears the state again. The rename dialog
 * hands its folder to the move or delete dialog by clearing itself and setting the other state.
 * The move dialog removes the folder and all its descendants from the parent choices, and the
 * delete dialog forwards the chosen mode string.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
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
import com.qualafen.passwordmanager.ui.components.SVField
import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.SVDanger
import com.qualafen.passwordmanager.ui.theme.SVPrimary
import com.qualafen.passwordmanager.viewmodel.FolderNode
import com.qualafen.passwordmanager.viewmodel.FolderViewModel

/**
 * Folders management screen — list as a tree, create, rename, move, delete.
 */
@Composable
fun FoldersContent(onBack: () -> Unit) {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so every
    // recomposition talks to the same view model and observes the same state flow.
    val vm: FolderViewModel = viewModel()
    val state by vm.state.collectAsState()

    // Keyed on Unit, so load runs once when this content enters composition, not on each
    // recomposition; if the screen leaves composition and comes back, it loads again.
    LaunchedEffect(Unit) { vm.load() }

    // UI-only dialog state
    var createTarget by remember { mutableStateOf<CreateTarget?>(null) }
    // editing, moving and deleting each hold the folder their dialog acts on, and null keeps that
    // dialog hidden; plain remember keeps them across recompositions but not across activity
    // recreation.
    var editing by remember { mutableStateOf<FolderResponse?>(null) }
    var moving by remember { mutableStateOf<FolderResponse?>(null) }
    var deleting by remember { mutableStateOf<FolderResponse?>(null) }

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
                    // Counts the flat folder list from state, not the tree rows, so nested folders
                    // are included.
                    val count = state.folders.size
                    // The if/else after + only picks the plural suffix: 0 gives the hint text, 1
                    // gives "1 folder", 5 gives "5 folders".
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
                // Shown only when the list is empty and no load is running; during a load with no
                // folders yet, the else branch renders an empty LazyColumn instead of this
                // placeholder.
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
                    // flattenTree turns the nested tree into display rows, each carrying its depth
                    // and a children flag that FolderRow uses for indent and icon.
                    val rows = flattenTree(state.tree)
                    // LazyColumn requires unique keys, so each row's id must appear once in the
                    // flattened rows; keying by id also keeps a row's remembered menu state with
                    // its folder when the order changes.
                    items(rows, key = { it.id }) { row ->
                        FolderRow(
                            row = row,
                            onClick = { editing = row.folder },
                            onAddChild = { createTarget = CreateTarget(row.folder) },
                            onEdit = { editing = row.folder },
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
            // The button sets CreateTarget(null), so the create dialog gets the title "New folder"
            // and passes a null parentId to vm.create.
            Icon(Icons.Default.Add, null)
        }
    }

    // ── Create dialog ─────────────────────────────────────────────────────
    createTarget?.let { target ->
        val parent = target.parent
        // For a parent named "Work" the title reads "New subfolder of Work".
        val title = if (parent == null) "New folder" else "New subfolder of ${parent.name}"
        // Starts with an empty name; the confirm callback receives the trimmed text, and parentId
        // is null for a top-level create.
        FolderEditDialog(
            title = title,
            initialName = "",
            confirmLabel = "Create",
            onDismiss = { createTarget = null },
            onConfirm = { name ->
                vm.create(name, parentId = parent?.id) {
                    // The create dialog is cleared only inside the callback handed to vm.create,
                    // so it stays open until the view model invokes that callback.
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
            extraActions = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Move and Delete first clear editing, so the rename dialog leaves
                    // composition, then set the other dialog's state to the same folder, so the
                    // next dialog opens in its place.
                    SVButton(
                        "Move",
                        onClick = {
                            editing = null
                            moving = target
                        },
                        variant = SVButtonVariant.Secondary,
                        size = SVButtonSize.Sm,
                    )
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
            folder = target,
            allFolders = state.folders,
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
            onConfirm = { mode ->
                vm.delete(target.id, mode)
                deleting = null
            },
        )
    }
}

/** Target of the create dialog; a null parent means a top-level folder. */
private data class CreateTarget(val parent: FolderResponse?)

/** One folder line: indented by depth, icon, name, more-menu. */
@Composable
private fun FolderRow(
    row: FlatRow,
    onClick: () -> Unit,
    onAddChild: () -> Unit,
    onEdit: () -> Unit,
    onMove: () -> Unit,
    onDelete: () -> Unit
) {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    /**
     * Each row owns its own menu flag; because items are keyed by folder id, the flag stays with
     * that folder's row.
     */
    val menuOpen = remember { mutableStateOf(false) }

    /**
     * Modifier order matters: the depth indent and the 4dp vertical gap come before background and
     * border, so they stay outside the card; clickable and the inner padding sit inside it. Depth
     * 0 gets 0dp of indent and depth 3 gets 42dp.
     */
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = (row.depth * 14).dp, top = 0.dp, end = 0.dp, bottom = 0.dp)
            .padding(vertical = 4.dp)
            .background(palette.card, RoundedCornerShape(10.dp))
            .border(1.dp, palette.border, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(28.dp)
                .background(SVPrimary.copy(alpha = 0.15f), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            // A folder with children shows the open-folder icon; a leaf shows the closed one.
            Icon(
                if (row.hasChildren) Icons.Outlined.FolderOpen else Icons.Outlined.Folder,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = SVPrimary
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = row.name,
                color = palette.text,
                fontSize = 14.sp,
                fontFamily = fonts.ui
            )
            // The small caption appears only on rows that have children.
            if (row.hasChildren) {
                Text(
                    text = "subfolder",
                    color = palette.text3,
                    fontSize = 10.sp,
                    fontFamily = fonts.mono
                )
            }
        }
        Box {
            // Wrapping the button and the menu in one Box makes DropdownMenu position itself
            // relative to the button.
            IconButton(onClick = { menuOpen.value = true }) {
                Icon(Icons.Outlined.MoreVert, contentDescription = "Folder actions", tint = palette.text3)
            }
            DropdownMenu(
                expanded = menuOpen.value,
                onDismissRequest = { menuOpen.value = false },
                modifier = Modifier.background(palette.panel)
            ) {
                // Each item closes the menu before it calls its callback, so the menu is already
                // dismissed when the chosen dialog appears.
                DropdownMenuItem(
                    text = { Text("Add subfolder", color = palette.text) },
                    onClick = { menuOpen.value = false; onAddChild() }
                )
                DropdownMenuItem(
                    text = { Text("Edit", color = palette.text) },
                    onClick = { menuOpen.value = false; onEdit() },
                    leadingIcon = { Icon(Icons.Outlined.Edit, null, tint = palette.text2) }
                )
                DropdownMenuItem(
                    text = { Text("Move to…", color = palette.text) },
                    onClick = { menuOpen.value = false; onMove() },
                    leadingIcon = { Icon(Icons.Outlined.SwapHoriz, null, tint = palette.text2) }
                )
                DropdownMenuItem(
                    text = { Text("Delete", color = SVDanger) },
                    onClick = { menuOpen.value = false; onDelete() }
                )
            }
        }
    }
}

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
    // remember has no key, so name is seeded from initialName only on first composition. Each
    // dialog leaves composition when its state is cleared, so every reopening starts again from
    // initialName.
    var name by remember { mutableStateOf(initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            SVButton(
                text = confirmLabel,
                onClick = { onConfirm(name.trim()) },
                size = SVButtonSize.Sm,
                enabled = name.trim().isNotEmpty() && name.trim().length <= 120,
            )
        },
        dismissButton = {
            SVButton(
                text = "Cancel",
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
                // The field holds the raw text and trimming happens only at confirm: "  Work "
                // enables the button, with a length of 4, and confirms as "Work".
                SVField(
                    value = name,
                    onValueChange = { name = it },
                    label = "Name",
                )
                // Only the rename dialog passes extraActions; the create dialog leaves it null, so
                // nothing is drawn below the field.
                if (extraActions != null) {
                    Spacer(Modifier.height(12.dp))
                    extraActions()
                }
            }
        },
        containerColor = palette.panel,
    )
}

// Lets the user pick a new parent for a folder; the folder and its descendants are not offered.
@Composable
private fun MoveFolderDialog(
    folder: FolderResponse,
    allFolders: List<FolderResponse>,
    tree: List<FolderNode>,
    pathOf: (String) -> String,
    onDismiss: () -> Unit,
    onMove: (String?) -> Unit,
) {
    // Returns the chosen parent id through onMove, or null for the top level; the current parent
    // itself is not excluded.
    val p = LocalSVPalette.current
    val f = LocalSVFonts.current

    // Excluded set is the folder being moved + all its descendants (recursive).
    val excluded = remember(folder.id, tree) {
        // Worked trace for tree A→B→C when moving B: out starts as {B}; visiting A, its child B is
        // skipped because A is not in out; visiting B, C is added because B is in out. The result
        // is {B, C}, and A stays selectable.
        val out = mutableSetOf(folder.id)
        // The walk is pre-order, so a parent's id is already in out before its children are
        // checked; this is how the exclusion spreads down to every depth.
        fun collect(node: FolderNode) {
            for (child in node.children) {
                if (node.id in out) out += child.id
                collect(child)
            }
        }
        // Every root is walked because the moved folder can sit under any of them.
        for (root in tree) collect(root)
        out
    }
    // pathOf is used for the sort key, lowercased so case does not split the ordering, and is
    // called again for each row's label.
    val candidates = allFolders
        .filter { it.id !in excluded }
        .sortedBy { pathOf(it.id).lowercase() }

    // The confirm slot is empty: tapping a parent row commits the move at once, and Cancel is the
    // only button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            SVButton(
                "Cancel", onDismiss,
                variant = SVButtonVariant.Secondary, size = SVButtonSize.Sm,
            )
        },
        title = { Text("Move \"${folder.name}\"", color = p.text) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
            ) {
                Text(
                    "Pick a new parent. Descendants of this folder are not selectable.",
                    color = p.text3, fontSize = 11.sp, fontFamily = f.mono,
                )
                // The top-level row below is always offered first and passes null to onMove.
                Spacer(Modifier.height(12.dp))

                // Top-level option.
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { onMove(null) }
                        .background(p.card, RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.Folder, null, Modifier.size(14.dp), p.text3)
                    Spacer(Modifier.width(8.dp))
                    Text("(top level)", color = p.text, fontSize = 13.sp)
                }

                // Each candidate row passes its own id as the new parent and shows its full path,
                // not just its name.
                for (c in candidates) {
                    Spacer(Modifier.height(4.dp))
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { onMove(c.id) }
                            .background(p.card, RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Outlined.Folder, null, Modifier.size(14.dp), p.text3)
                        Spacer(Modifier.width(8.dp))
                        Text(pathOf(c.id), color = p.text, fontSize = 13.sp)
                    }
                }
            }
        },
        containerColor = p.panel,
    )
}

// Finds the node for `folder` under `node` and adds the ids of its whole subtree to `set`.
private fun collectFolderSubtree(
    folder: FolderResponse,
    set: MutableSet<String>,
    node: FolderNode,
) {
    if (node.id == folder.id) {
        addSubtreeIds(set, node); return
    }
    node.children.forEach { collectFolderSubtree(folder, set, it) }
}

private fun addSubtreeIds(set: MutableSet<String>, n: FolderNode) {
    set += n.id
    n.children.forEach { addSubtreeIds(set, it) }
}

/**
 * Asks how to delete a folder and passes the chosen mode string, "orphan" or "cascade", to
 * onConfirm, which FoldersContent forwards to vm.delete with the folder id.
 */
@Composable
private fun DeleteFolderDialog(
    folder: FolderResponse,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val p = LocalSVPalette.current
    val f = LocalSVFonts.current
    // Defaults to "orphan", and because the dialog leaves composition when closed, every opening
    // starts from that default.
    var mode by remember { mutableStateOf("orphan") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            SVButton(
                text = "Delete", onClick = { onConfirm(mode) },
                variant = SVButtonVariant.Danger, size = SVButtonSize.Sm,
            )
        },
        dismissButton = {
            SVButton(
                text = "Cancel", onClick = onDismiss,
                variant = SVButtonVariant.Secondary, size = SVButtonSize.Sm,
            )
        },
        title = { Text("Delete \"${folder.name}\"", color = p.text) },
        text = {
            Column {
                Text("Choose what happens to its contents.",
                    color = p.text3, fontSize = 11.sp, fontFamily = f.mono)
                Spacer(Modifier.height(12.dp))
                // Selection is a string comparison, so the literals here must match what the row
                // sets on select and what vm.delete expects.
                ModeRow(
                    selected = mode == "orphan", onSelect = { mode = "orphan" },
                    title = "Move contents up",
                    sub = "Subfolders are promoted to this folder's parent. " +
                          "Entries become un-foldered.",
                )
                Spacer(Modifier.height(8.dp))
                // Picking this row sets mode to "cascade"; the Delete button reads mode only when
                // tapped, so the last pick wins.
                ModeRow(
                    selected = mode == "cascade", onSelect = { mode = "cascade" },
                    title = "Delete everything inside",
                    sub = "Subfolders + entries inside are sent to trash. " +
                          "Recoverable until trash is emptied.",
                )
            }
        },
        containerColor = p.panel,
    )
}

// One selectable option: a radio button followed by a title and a smaller subtitle.
@Composable
private fun ModeRow(
    selected: Boolean,
    onSelect: () -> Unit,
    title: String,
    sub: String,
) {
    val p = LocalSVPalette.current
    val f = LocalSVFonts.current
    // A selected option gets the border2 outline; otherwise the plain border is used, which is the
    // only visual difference apart from the radio button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSelect)
            .background(
                p.card,
                RoundedCornerShape(10.dp),
            )
            .border(1.dp, if (selected) p.border2 else p.border, RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both the radio button and the whole row call onSelect, so tapping either one selects the
        // option, and selecting it again changes nothing.
        RadioButton(selected = selected, onClick = onSelect)
        Spacer(Modifier.width(4.dp))
        Column {
            Text(title, fontSize = 13.sp, color = p.text)
            Text(sub, fontFamily = f.mono, fontSize = 10.sp, color = p.text3)
        }
    }
}
