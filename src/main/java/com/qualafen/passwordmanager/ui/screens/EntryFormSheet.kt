/*
 * Shows a modal bottom sheet where the user creates a vault entry or edits an existing one, keeps
 * every field in local Compose state and hands the result to onSave as an EntryFormData. The state
 * is seeded once, from initial or from defaults and defaultFolderId, and each control then writes
 * back into its own variable. The selected entryType decides which fields appear on every
 * recomposition. The password can be filled by generatePassword, which draws characters with
 * SecureRandom, and is scored by scorePassword for the strength bar. The folder is chosen through
 * an inline list of PickerRow items built from folders and folderPath. The sheet never closes
 * itself on save: it closes only through onDismiss, from the close icon, the Cancel button or the
 * sheet's own dismiss request.
 */
package com.qualafen.passwordmanager.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualafen.passwordmanager.data.models.CustomField
import com.qualafen.passwordmanager.data.models.DecryptedEntry
import com.qualafen.passwordmanager.data.models.EntryFormData
import com.qualafen.passwordmanager.data.models.EntryType
import com.qualafen.passwordmanager.data.models.FolderResponse
import com.qualafen.passwordmanager.ui.components.SVButton
import com.qualafen.passwordmanager.ui.components.SVButtonVariant
import com.qualafen.passwordmanager.ui.components.SVField
import com.qualafen.passwordmanager.ui.components.SVStrengthBar
import com.qualafen.passwordmanager.ui.components.SVTag
import com.qualafen.passwordmanager.ui.components.scorePassword
import com.qualafen.passwordmanager.ui.components.tagColor
import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.SVPrimaryLight
import java.security.SecureRandom

/**
 * Bottom-sheet form for adding or editing a vault entry.
 *
 * @param initial  Pass a [DecryptedEntry] when editing; null when creating.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EntryFormSheet(
    initial: DecryptedEntry?,
    onDismiss: () -> Unit,
    onSave: (EntryFormData) -> Unit,
    /** All folders, used for the picker. */
    folders: List<FolderResponse> = emptyList(),
    /** Render a folder id into a breadcrumb path. */
    folderPath: (String) -> String = { "" },
    /** Default folder id for new entries. */
    defaultFolderId: String? = null,
) {
    // Colors and fonts come from composition locals, so the sheet follows whatever palette and
    // font set the surrounding theme provides.
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current

    // skipPartiallyExpanded makes the sheet open straight to full height, with no half-expanded
    // stop in between, which suits a form this long.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // ── Form state ─────────────────────────────────────────────────────────────
    var name by remember { mutableStateOf(initial?.name ?: "") }
    // Each remember block runs only when the sheet first enters composition, so later changes to
    // initial or defaultFolderId while the sheet is shown are ignored. A null initial yields a
    // blank LOGIN entry.
    var entryType by remember { mutableStateOf(initial?.entryType ?: EntryType.LOGIN) }
    var username by remember { mutableStateOf(initial?.username ?: "") }
    var password by remember { mutableStateOf(initial?.password ?: "") }
    var url by remember { mutableStateOf(initial?.url ?: "") }
    var notes by remember { mutableStateOf(initial?.notes ?: "") }
    var totpSecret by remember { mutableStateOf(initial?.totpSecret ?: "") }
    // Tags are kept as an immutable list that is replaced on every add or remove, so each change
    // is a new state value and triggers recomposition.
    var tags by remember { mutableStateOf(initial?.tags ?: emptyList<String>()) }
    // Holds only the partly typed tag. It is never sent to onSave; only committed entries in tags
    // are.
    var tagInput by remember { mutableStateOf("") }
    var isFavorite by remember { mutableStateOf(initial?.isFavorite ?: false) }
    // Always starts false, even when editing, so an existing password opens masked.
    var showPassword by remember { mutableStateOf(false) }
    // No control on this sheet edits custom fields, so the list from initial, or an empty one,
    // reaches onSave unchanged.
    var customFields by remember { mutableStateOf(initial?.customFields ?: emptyList<CustomField>()) }
    // The elvis operator falls through whenever initial?.folderId is null. That covers creating
    // and also editing an entry that has no folder, so in both cases the picker starts on
    // defaultFolderId, which may itself be null for no folder.
    var folderId by remember { mutableStateOf(initial?.folderId ?: defaultFolderId) }
    // Controls whether the inline folder list is expanded below the trigger row; picking any row
    // sets it back to false.
    var folderPickerOpen by remember { mutableStateOf(false) }

    // Recomputed on every recomposition from the current password, so the score follows each
    // keystroke. It is computed even for an empty password, but the bar is shown only when the
    // password is non-empty.
    val strengthScore = scorePassword(password)

    // A swipe down or a tap on the scrim calls onDismiss directly. The edited state is dropped
    // with the composition and nothing is saved.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = palette.bg,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            // Title row
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The title depends only on whether initial was supplied, not on its contents.
                Text(
                    text = if (initial != null) "Edit entry" else "New entry",
                    modifier = Modifier.weight(1f),
                    color = palette.text,
                    fontSize = 22.sp,
                    fontFamily = fonts.display,
                )
                // Closes the sheet with no confirmation, so unsaved edits are discarded, just as
                // with Cancel.
                IconButton(onClick = onDismiss) {
                    Icon(
                        Icons.Outlined.Close,
                        contentDescription = "Close",
                        tint = palette.text2,
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // ── Type selector ──────────────────────────────────────────────────
            Text(
                "TYPE",
                color = palette.text3,
                fontSize = 11.sp,
                fontFamily = fonts.mono,
                letterSpacing = 0.4.sp,
            )
            Spacer(Modifier.height(6.dp))
            // One chip per EntryType, in enum declaration order, looked up by index into values().
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(EntryType.values().size) { index ->
                    val type = EntryType.values()[index]
                    // The raw enum name is both the visible chip text and the input to tagColor,
                    // so a type's dot and selected border use whatever color tagColor gives that
                    // name.
                    val typeKey = type.name
                    val color = tagColor(typeKey)
                    val selected = entryType == type
                    // Animates the border between the type's color when selected and the neutral
                    // palette border otherwise; the label only names the animation for tooling.
                    val animColor by animateColorAsState(
                        if (selected) color else palette.border,
                        label = "chip-border",
                    )
                    // A selected chip gets a 12% alpha tint of its color. An unselected chip uses
                    // a fully transparent card color, so only its border shows. A tap sets
                    // entryType, which re-evaluates every type-dependent field below.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .border(1.dp, animColor, RoundedCornerShape(8.dp))
                            .background(if (selected) color.copy(alpha = 0.12f) else palette.card.copy(alpha = 0f))
                            .clickable { entryType = type }
                            .padding(vertical = 8.dp, horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // The colored dot is drawn whether or not the chip is selected, so each
                        // type stays recognizable by color.
                        Box(
                            Modifier
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(color),
                        )
                        Text(
                            text = typeKey,
                            color = palette.text,
                            fontSize = 12.sp,
                            fontFamily = fonts.mono,
                            letterSpacing = 0.4.sp,
                        )
                    }
                }
            }

            Spacer(Modifier.height(14.dp))

            // Name
            SVField(
                value = name,
                onValueChange = { name = it },
                label = "Name",
                placeholder = "GitHub, AWS Console…",
            )

            // Username
            if (entryType == EntryType.LOGIN || entryType == EntryType.SSH_KEY ||
                entryType == EntryType.WIFI || entryType == EntryType.BANK_ACCOUNT || entryType == EntryType.CREDIT_CARD
            ) {
                // The username field exists for five types only. Switching to a type without it
                // hides the field but keeps the typed value, and save still sends it.
                Spacer(Modifier.height(10.dp))
                SVField(
                    value = username,
                    onValueChange = { username = it },
                    label = when (entryType) {
                        // LOGIN and SSH_KEY fall to the else branch and keep the plain Username
                        // label.
                        EntryType.WIFI -> "SSID"
                        EntryType.BANK_ACCOUNT -> "Account number"
                        EntryType.CREDIT_CARD -> "Card number"
                        else -> "Username"
                    },
                    mono = true,
                )
            }

            // The password field is shown for every type; only its label changes, to Passphrase
            // for WIFI.
            Spacer(Modifier.height(10.dp))

            // Password / secret
            SVField(
                value = password,
                onValueChange = { password = it },
                label = if (entryType == EntryType.WIFI) "Passphrase" else "Password",
                mono = true,
                visualTransformation = if (showPassword) VisualTransformation.None
                    else PasswordVisualTransformation(),
                trailing = {
                    Row {
                        // Replaces whatever was typed with a fresh 20-character value. Visibility
                        // is left as it was, so a masked field stays masked after generating.
                        IconButton(onClick = { password = generatePassword() }) {
                            Icon(
                                Icons.Outlined.Refresh,
                                contentDescription = "Generate",
                                tint = palette.text3,
                            )
                        }
                        // Flips masking between PasswordVisualTransformation and none. The icon
                        // and description name the action a tap will take, not the current state.
                        IconButton(onClick = { showPassword = !showPassword }) {
                            Icon(
                                if (showPassword) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                                contentDescription = if (showPassword) "Hide" else "Show",
                                tint = palette.text3,
                            )
                        }
                    }
                },
            )

            // Strength bar
            if (password.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // Appears only once the password has at least one character, showing the score
                // computed above.
                SVStrengthBar(score = strengthScore)
            }

            // URL (LOGIN)
            if (entryType == EntryType.LOGIN) {
                // URL and TOTP secret are shown only for LOGIN. As with username, their values
                // survive a type switch and are saved even while hidden.
                Spacer(Modifier.height(10.dp))
                SVField(
                    value = url,
                    onValueChange = { url = it },
                    label = "URL",
                    placeholder = "https://example.com",
                    mono = true,
                )
                Spacer(Modifier.height(10.dp))
                // TOTP
                SVField(
                    value = totpSecret,
                    onValueChange = { totpSecret = it },
                    label = "TOTP secret (optional)",
                    placeholder = "JBSWY3DPEHPK3PXP",
                    mono = true,
                )
            }

            // Notes are shown for every entry type as a three-line minimum multiline field.
            Spacer(Modifier.height(10.dp))

            // Notes
            SVField(
                value = notes,
                onValueChange = { notes = it },
                label = "Notes",
                multiline = true,
                rows = 3,
            )

            Spacer(Modifier.height(14.dp))

            // ── Tags ───────────────────────────────────────────────────────────
            Text("TAGS", color = palette.text3, fontSize = 11.sp,
                fontFamily = fonts.mono, letterSpacing = 0.4.sp)
            Spacer(Modifier.height(6.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(palette.card, RoundedCornerShape(10.dp))
                    .border(1.dp, palette.border, RoundedCornerShape(10.dp))
                    .padding(10.dp),
            ) {
                // The hint appears only while there are no tags and nothing has been typed. Typing
                // or adding a first tag removes it.
                if (tags.isEmpty() && tagInput.isEmpty()) {
                    Text("Type and press space to add", color = palette.text3,
                        fontSize = 12.sp, fontFamily = fonts.ui)
                }
                if (tags.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // Chips are laid out in a single Row. A tap on a chip's remove action
                        // subtracts that string from the list. Adding rejects duplicates, so
                        // exactly one chip goes.
                        tags.forEach { t ->
                            SVTag(t, tagColor(t), onClick = { tags = tags - t })
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                }
                SVField(
                    value = tagInput,
                    onValueChange = {
                        if (it.endsWith(' ') || it.endsWith(',')) {
                            // A tag is committed when the input ends in a space or comma. For
                            // example, "Work," becomes "Work," after trim, then "Work" after
                            // trimEnd(','), and is stored as "work".
                            val clean = it.trim().trimEnd(',').lowercase()
                            // Blank results, such as a lone space, and tags already present are
                            // dropped. The input box is cleared either way.
                            if (clean.isNotEmpty() && clean !in tags) tags = tags + clean
                            tagInput = ""
                        } else {
                            // Any other text, including a pasted value with inner spaces but no
                            // trailing separator, stays in the box uncommitted.
                            tagInput = it
                        }
                    },
                    placeholder = "+ tag",
                )
            }

            Spacer(Modifier.height(14.dp))

            // ── Folder picker ──────────────────────────────────────────────────
            Text(
                "FOLDER",
                color = palette.text3,
                fontSize = 11.sp,
                fontFamily = fonts.mono,
                letterSpacing = 0.4.sp,
                modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
            )
            // Trigger row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { folderPickerOpen = !folderPickerOpen }
                    .background(palette.inputBg, RoundedCornerShape(10.dp))
                    .border(1.dp, palette.border, RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.Folder,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = palette.text3,
                )
                Spacer(Modifier.width(8.dp))
                // With no folder the label reads "(no folder)" in muted color. Otherwise it shows
                // folderPath's result, falling back to "Folder" when that is empty, which is
                // always the case with the default folderPath lambda. The !! is reached only after
                // the null check in the same expression.
                Text(
                    text = if (folderId == null) "(no folder)"
                    else folderPath(folderId!!).ifEmpty { "Folder" },
                    modifier = Modifier.weight(1f),
                    color = if (folderId == null) palette.text3 else palette.text,
                    fontSize = 14.sp,
                )
                // The arrow points down while the list is open and right while it is closed,
                // mirroring folderPickerOpen.
                Icon(
                    if (folderPickerOpen) Icons.Outlined.KeyboardArrowDown
                    else Icons.Outlined.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = palette.text3,
                )
            }
            // The picker expands inline under the trigger row rather than in a separate dialog, so
            // it pushes the remaining form down.
            if (folderPickerOpen) {
                Spacer(Modifier.height(6.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(palette.panel, RoundedCornerShape(10.dp))
                        .border(1.dp, palette.border, RoundedCornerShape(10.dp))
                        .padding(4.dp),
                ) {
                    // The first row clears the folder. It is highlighted whenever folderId is
                    // null.
                    PickerRow(
                        label = "(no folder)",
                        active = folderId == null,
                        onClick = {
                            folderId = null
                            folderPickerOpen = false
                        },
                    )
                    // Each folder row shows its path when folderPath returns one and falls back to
                    // the folder's own name otherwise. Choosing it stores the id and collapses the
                    // list.
                    folders.forEach { f ->
                        val label = folderPath(f.id).ifEmpty { f.name }
                        PickerRow(
                            label = label,
                            active = folderId == f.id,
                            onClick = {
                                folderId = f.id
                                folderPickerOpen = false
                            },
                        )
                    }
                }
            }

            Spacer(Modifier.height(14.dp))

            // Favorite toggle
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { isFavorite = !isFavorite }
                    .background(palette.card, RoundedCornerShape(10.dp))
                    .border(1.dp, palette.border, RoundedCornerShape(10.dp))
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tapping anywhere on the row or on the checkbox toggles the favorite flag; the
                // checkbox sets the value it reports rather than flipping it.
                Checkbox(checked = isFavorite, onCheckedChange = { isFavorite = it })
                Spacer(Modifier.width(4.dp))
                Icon(Icons.Outlined.Star, contentDescription = null, modifier = Modifier.size(16.dp), tint = SVPrimaryLight)
                Spacer(Modifier.width(8.dp))
                Text("Mark as favorite", color = palette.text, fontSize = 14.sp)
            }

            Spacer(Modifier.height(20.dp))

            // Buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel calls the same onDismiss as the close icon, discarding edits.
                SVButton(
                    text = "Cancel",
                    onClick = onDismiss,
                    variant = SVButtonVariant.Secondary,
                    modifier = Modifier.weight(1f),
                )
                // The button is enabled only when the name is non-blank, and onClick checks again
                // before calling onSave. Only the name is trimmed; every other string is sent
                // exactly as typed, and extra is always an empty map.
                SVButton(
                    text = if (initial != null) "Save" else "Create",
                    onClick = {
                        if (name.isNotBlank()) {
                            onSave(
                                EntryFormData(
                                    name = name.trim(),
                                    entryType = entryType,
                                    username = username,
                                    password = password,
                                    url = url,
                                    notes = notes,
                                    extra = emptyMap(),
                                    totpSecret = totpSecret,
                                    customFields = customFields,
                                    tags = tags,
                                    isFavorite = isFavorite,
                                    folderId = folderId,
                                )
                            )
                        }
                    },
                    enabled = name.isNotBlank(),
                    modifier = Modifier.weight(1f),
                )
            }

            Spacer(Modifier.height(12.dp))
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Password generator (simple, client-side)
// ─────────────────────────────────────────────────────────────────────────────

internal fun generatePassword(length: Int = 20): String {
    // The alphabet has 79 characters (26 upper, 26 lower, 10 digits, 17 symbols; the backslash
    // only escapes the dollar sign). At the default length of 20, that gives 79^20 combinations,
    // about 126 bits.
    val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#\$%^&*()-_+=<>?"
    // A new SecureRandom is created on every call, and each index is drawn with nextInt(bound),
    // which is uniform over the alphabet.
    val rng = SecureRandom()
    // For a length of zero or less, the range 1..length is empty and the result is an empty
    // string.
    return (1..length).map { chars[rng.nextInt(chars.length)] }.joinToString("")
}

/**
 * Draws one row of the folder list. The whole row is the click target, and the active row gets the
 * card2 background to mark the current choice.
 */
@Composable
private fun PickerRow(label: String, active: Boolean, onClick: () -> Unit) {
    val palette = LocalSVPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(
                if (active) palette.card2 else Color.Transparent,
                RoundedCornerShape(6.dp),
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.Folder,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = palette.text3,
        )
        Spacer(Modifier.width(8.dp))
        // Active text uses the primary text color and inactive rows the dimmer text2, so the
        // selected folder stands out even before the background is noticed.
        Text(label, color = if (active) palette.text else palette.text2, fontSize = 13.sp)
    }
}
