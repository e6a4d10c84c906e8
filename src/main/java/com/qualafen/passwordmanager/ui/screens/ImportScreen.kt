/*
 * Lets the user pick a vault export file, shows what was parsed from it, and then writes its
 * folders and entries into the vault. Picking a file through the system document picker clears
 * earlier results and hands the file to parseFile, which fills either the summary or the error
 * banner. Tapping Import passes the parsed result to runImport, together with the folder list held
 * when the tap happens. runImport resolves or creates each folder path through ensurePath and
 * createFolderSync, then stores each entry through PasswordRepository. It reports progress,
 * status, count and busy back only through the setter callbacks, and all of these are remembered
 * state owned by ImportContent.
 */
package com.qualafen.passwordmanager.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.qualafen.passwordmanager.data.repository.PasswordRepository
import com.qualafen.passwordmanager.ui.components.SVButton
import com.qualafen.passwordmanager.ui.components.SVButtonVariant
import com.qualafen.passwordmanager.ui.theme.LocalSVFonts
import com.qualafen.passwordmanager.ui.theme.LocalSVPalette
import com.qualafen.passwordmanager.ui.theme.SVDanger
import com.qualafen.passwordmanager.ui.theme.SVPrimary
import com.qualafen.passwordmanager.ui.theme.SVSuccess
import com.qualafen.passwordmanager.ui.theme.SVWarning
import com.qualafen.passwordmanager.utils.ImportResult
import com.qualafen.passwordmanager.viewmodel.FolderViewModel
import com.qualafen.passwordmanager.viewmodel.FoldersUiState
import javax.crypto.SecretKey
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Import screen that owns all import state; encryptionKey is passed unchanged to runImport for
 * each stored entry, and onDone runs only after at least one entry was created.
 */
@Composable
fun ImportContent(
    encryptionKey: SecretKey,
    onBack: () -> Unit,
    onDone: () -> Unit
) {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The folder view model is loaded once on first composition; the folder list it exposes is the
    // set of existing folders that parsed paths are matched against.
    val folderVm: FolderViewModel = viewModel()
    val folderState by folderVm.state.collectAsState()
    LaunchedEffect(Unit) { folderVm.load() }

    // fileUri and fileName only drive the picker card's text; parsing works on the uri passed
    // straight from the launcher.
    var fileUri by remember { mutableStateOf<Uri?>(null) }
    var fileName by remember { mutableStateOf<String?>(null) }
    var parseError by remember { mutableStateOf<String?>(null) }
    var parsed by remember { mutableStateOf<ImportResult?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    // Pair of (entries done, total entries); null hides the progress block.
    var progress by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // True from the Import tap until runImport finishes, and disables Back, the picker and Import
    // meanwhile.
    var busy by remember { mutableStateOf(false) }
    // Non-null shows the result banner; status stays null on success, so the banner falls back to
    // the "Imported N entries." text.
    var doneCount by remember { mutableStateOf<Int?>(null) }

    val pickFile = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Clearing the previous summary, error and result banner here keeps a stale result from
        // showing beside a newly chosen file.
        fileUri = uri
        // Takes the text after the last '/' and then after the last ':', e.g.
        // "primary:Download/vault.json" gives "vault.json" and "document:42" gives "42"; a null
        // segment shows "selected file".
        fileName = uri.lastPathSegment?.substringAfterLast('/')?.substringAfterLast(':') ?: "selected file"
        parseError = null
        parsed = null
        status = null
        doneCount = null

        // Main, as the composition's own dispatcher is on a device; a test host may run effects
        // unconfined, which would go on on the thread that finished the I/O.
        scope.launch(Dispatchers.Main) {
            // parseFile gets one setter for a parsed result and one for an error message;
            // whichever it calls picks which block is shown below.
            parseFile(context, uri, { parsed = it }, { parseError = it })
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.bg)
            .verticalScroll(rememberScrollState())
    ) {
        // Header — back button + title.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Disabled while busy, so the screen cannot be left while runImport is still writing.
            IconButton(onClick = onBack, enabled = !busy) {
                Icon(
                    imageVector = Icons.Outlined.ArrowBack,
                    contentDescription = "Back",
                    tint = palette.text
                )
            }
            Spacer(Modifier.width(4.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Import vault",
                    color = palette.text,
                    fontSize = 22.sp,
                    fontFamily = fonts.display
                )
                Text(
                    text = "Bring entries from another vault.",
                    color = palette.text3,
                    fontSize = 11.sp,
                    fontFamily = fonts.mono
                )
            }
        }

        // Info banner
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .background(SVPrimary.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
                .border(1.dp, SVPrimary.copy(alpha = 0.30f), RoundedCornerShape(10.dp))
                .padding(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Icon(Icons.Outlined.Info, null, modifier = Modifier.size(16.dp), tint = SVPrimary)
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Accepts SecureVault JSON, Bitwarden JSON, or generic CSV. Folder paths are recreated and entries are encrypted with your current master key.",
                color = palette.text2,
                fontSize = 12.sp
            )
        }

        Spacer(Modifier.height(14.dp))

        // File picker
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .background(palette.card, RoundedCornerShape(12.dp))
                .border(1.dp, palette.border, RoundedCornerShape(12.dp))
                .clickable(enabled = !busy) {
                    pickFile.launch(
                        arrayOf(
                            "application/json",
                            "text/csv",
                            "text/plain",
                            "*/*"
                        )
                    )
                }
                .padding(14.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .background(SVPrimary.copy(alpha = 0.15f), RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Outlined.AttachFile,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = SVPrimary
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = fileName ?: "Choose a file…",
                        color = palette.text,
                        fontSize = 14.sp,
                        maxLines = 1
                    )
                    Text(
                        text = if (fileUri != null) ".json or .csv" else "tap to pick from your device",
                        color = palette.text3,
                        fontSize = 11.sp,
                        fontFamily = fonts.mono
                    )
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        // Parse error
        parseError?.let {
            BannerRow(
                icon = Icons.Outlined.Warning,
                tint = SVDanger,
                text = it
            )
            Spacer(Modifier.height(14.dp))
        }

        // ImportResult summary
        parsed?.let { result ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .background(palette.card, RoundedCornerShape(12.dp))
                    .border(1.dp, palette.border, RoundedCornerShape(12.dp))
                    .padding(14.dp)
            ) {
                KvRow("Detected format", result.sourceFormat)
                Spacer(Modifier.height(6.dp))
                // Counts come straight from the parsed result; folder paths are counted even if no
                // entry uses them, and runImport creates them all.
                KvRow("Entries to create", result.entries.size.toString())
                Spacer(Modifier.height(6.dp))
                KvRow("Folder paths", result.folderPaths.size.toString())
                // The column-mapping row appears only when detectedColumns is set. A missing
                // customFieldColumns count is shown as 0.
                result.detectedColumns?.let {
                    Spacer(Modifier.height(6.dp))
                    KvRow(
                        "Columns mapped",
                        "$it recognized · ${result.customFieldColumns ?: 0} → custom"
                    )
                }
                // The type chips are shown only when the entries span two or more types.
                if (result.typeBreakdown.size > 1) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "BY TYPE",
                        color = palette.text3,
                        fontSize = 10.sp,
                        fontFamily = fonts.mono
                    )
                    Spacer(Modifier.height(4.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each breakdown item is split into a type, shown by its label, and that
                        // type's count.
                        result.typeBreakdown.forEach { (k, n) ->
                            Text(
                                text = "${k.label} · $n",
                                modifier = Modifier
                                    .background(SVPrimary.copy(alpha = 0.1f), RoundedCornerShape(999.dp))
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                                color = SVPrimary,
                                fontSize = 11.sp,
                                fontFamily = fonts.mono
                            )
                        }
                    }
                }
                // Each parser warning gets its own row under the summary; they do not block the
                // import.
                for (w in result.warnings) {
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.Top) {
                        Icon(
                            Icons.Outlined.Warning,
                            null,
                            modifier = Modifier.size(14.dp),
                            tint = SVWarning
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = w,
                            color = palette.text3,
                            fontSize = 12.sp
                        )
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
        }

        // Progress
        progress?.let { (done, total) ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
            ) {
                LinearProgressIndicator(
                    progress = remember<() -> Float>(total, done) {
                        { if (total == 0) 0f else done.toFloat() / total }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp),
                    color = SVPrimary,
                    trackColor = palette.border
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Importing $done / $total…",
                    color = palette.text3,
                    fontSize = 11.sp,
                    fontFamily = fonts.mono
                )
            }
            Spacer(Modifier.height(14.dp))
        }

        // Status banner (success or error)
        doneCount?.let {
            // Tinted green when any entry was created and amber when none were; after a failure,
            // status holds the partial-count message instead of the default text.
            BannerRow(
                icon = Icons.Outlined.Info,
                tint = if (it > 0) SVSuccess else SVWarning,
                text = status ?: "Imported $it entries."
            )
            Spacer(Modifier.height(14.dp))
        }

        // Action footer
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            SVButton(
                text = "Back",
                onClick = onBack,
                modifier = Modifier.weight(1f),
                variant = SVButtonVariant.Secondary,
                enabled = !busy
            )
            SVButton(
                text = if (busy) "Importing…" else "Import",
                onClick = {
                    val toImport = parsed ?: return@SVButton
                    if (busy) return@SVButton
                    busy = true
                    status = null
                    doneCount = null
                    scope.launch(Dispatchers.Main) {
                        // Runs on Main, so the state setters passed below are called on the thread
                        // that owns the composition.
                        runImport(
                            result = toImport,
                            folderVm = folderVm,
                            key = encryptionKey,
                            onDone = onDone,
                            progress = { p -> progress = p },
                            folderState = folderState,
                            status = { s -> status = s },
                            doneCount = { c -> doneCount = c },
                            busy = { b -> busy = b }
                        )
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = parsed?.entries?.isNotEmpty() == true && !busy
            )
        }
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Creates the parsed folders and entries: existing folders are matched by path first, missing ones
 * are created, then each entry is stored encrypted with key in its folder. Stops at the first
 * failure and shows it in the banner; onDone runs when at least one entry was created.
 */
private suspend fun runImport(
    result: ImportResult,
    folderVm: FolderViewModel,
    key: SecretKey,
    onDone: () -> Unit,
    progress: (Pair<Int, Int>?) -> Unit,
    folderState: FoldersUiState,
    status: (String?) -> Unit,
    doneCount: (Int?) -> Unit,
    busy: (Boolean) -> Unit
) {
    // A fresh repository is made for each run; every entry goes through its create call with the
    // given key.
    val repository = PasswordRepository()
    // Existing folders are keyed by their path with " / " joined as "/", e.g. "Work / Email"
    // becomes "Work/Email", to match parsed paths; if two folders give the same path, associate
    // keeps the last.
    val pathToId = folderState.folders
        .associate { folderVm.pathOf(it.id).replace(" / ", "/") to it.id }
        .toMutableMap()
    // Counts entries actually stored, so it is also the partial count shown after a failure.
    var created = 0
    try {
        // Every listed folder path is created first, including paths that no entry uses.
        result.folderPaths.forEach { ensurePath(it, pathToId, folderVm) }
        for (entry in result.entries) {
            // Reported before each create, so five entries show 0/5 through 4/5; the block is
            // cleared afterwards instead of showing 5/5.
            progress(created to result.entries.size)
            // A null folderPath stores the entry with no folder; otherwise the path resolves
            // through the shared map, usually already filled by the loop above.
            val folderId = entry.folderPath?.let { ensurePath(it, pathToId, folderVm) }
            // The entry's own folderId is replaced by the resolved id, or by null.
            repository.create(entry.formData.copy(folderId = folderId), key)
            created++
        }
    } catch (e: Exception) {
        // Any exception ends the loop; entries already stored remain, e.g. "Imported 3 of 10.
        // Could not create folder Work/Email".
        status("Imported $created of ${result.entries.size}. ${e.message ?: "Import failed"}")
    }
    // Cleanup runs after success and after failure alike, so progress is hidden and busy is
    // cleared in both cases.
    progress(null)
    doneCount(created)
    busy(false)
    // onDone also runs after a partial import, as long as created is above zero.
    if (created > 0) onDone()
}

/**
 * Resolve a slash-joined folder path to a folder id, creating any missing
 * segments as we walk. Returns null for empty paths (top-level entry).
 * Resolved prefixes are cached on the map; throws if a folder can't be created.
 */
private suspend fun ensurePath(
    path: String,
    pathToId: MutableMap<String, String>,
    vm: FolderViewModel
): String? {
    // The whole path is tried as a key before it is split, so a path already in the map needs no
    // folder work.
    if (path.isEmpty()) return null
    pathToId[path]?.let { return it }
    // Segments are trimmed and empty ones dropped, so " Work // Email " walks "Work" then "Email"
    // and is cached as "Work/Email".
    val segments = path.split('/').map { it.trim() }.filter { it.isNotEmpty() }
    // A path made only of slashes or spaces, e.g. "/", also means no folder.
    if (segments.isEmpty()) return null
    var cumulative = ""
    var parentId: String? = null
    for (seg in segments) {
        cumulative = if (cumulative.isEmpty()) seg else "$cumulative/$seg"
        // A known prefix is reused as the parent, so only the missing tail segments are created,
        // each under the previous one.
        val cached = pathToId[cumulative]
        if (cached != null) {
            parentId = cached
            continue
        }
        val created = createFolderSync(vm, seg, parentId)
            ?: error("Could not create folder $cumulative")
        // Each new prefix is cached at once, so later paths with the same prefix reuse the folder
        // instead of creating a duplicate.
        pathToId[cumulative] = created
        parentId = created
    }
    return parentId
}

/**
 * Suspends until the view model's create callback runs, then resumes with the new folder's id, or
 * null when the callback gets no folder.
 */
private suspend fun createFolderSync(
    vm: FolderViewModel,
    name: String,
    parentId: String?
): String? = suspendCancellableCoroutine { cont ->
    vm.create(name, parentId) { folder -> cont.resume(folder?.id) }
}

// ── Helpers ────────────────────────────────────────────────────────────────

/** Info / warning banner reused by the parse + import status rows. */
@Composable
private fun BannerRow(
    icon: ImageVector,
    tint: Color,
    text: String
) {
    val palette = LocalSVPalette.current
    // The tint sets the icon colour, a 10% alpha background and a 30% alpha border, matching the
    // info banner near the top of the screen.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .background(tint.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
            .border(1.dp, tint.copy(alpha = 0.30f), RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(icon, null, modifier = Modifier.size(16.dp), tint = tint)
        Spacer(Modifier.width(8.dp))
        Text(
            text = text,
            color = palette.text2,
            fontSize = 12.sp
        )
    }
}

@Composable
private fun KvRow(label: String, value: String) {
    val palette = LocalSVPalette.current
    val fonts = LocalSVFonts.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label.uppercase(),
            color = palette.text3,
            fontSize = 10.sp,
            fontFamily = fonts.mono
        )
        Text(
            text = value,
            color = palette.text,
            fontSize = 13.sp
        )
    }
}
