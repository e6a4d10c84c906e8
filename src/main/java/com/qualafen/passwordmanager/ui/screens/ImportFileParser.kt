package com.qualafen.passwordmanager.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.qualafen.passwordmanager.utils.ImportFormat
import com.qualafen.passwordmanager.utils.ImportResult

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.text.Charsets

private suspend fun parseImportFile(
    context: Context,
    uri: Uri,
    parsed: MutableState<ImportResult?>,
    parseError: MutableState<String?>,
) {
    try {
        val text =
            withContext(Dispatchers.IO) {
                // A null stream becomes an exception so it reaches parseError; use closes the
                // stream even if reading throws.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    BufferedReader(InputStreamReader(input, Charsets.UTF_8), 8192).readText()
                } ?: throw IllegalStateException("Could not read file")
            }
        parsed.value = ImportFormat.parse(text)
    } catch (e: Exception) {
        // On failure parsed is left untouched; a missing message falls back to fixed text.
        parseError.value = e.message ?: "Could not parse file"
    }
}
