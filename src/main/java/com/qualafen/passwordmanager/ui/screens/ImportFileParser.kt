/*
 * Reads the file behind a URI as UTF-8 text on the IO dispatcher, passes it to ImportFormat.parse,
 * and reports the result through parsed or any failure's message through parseError.
 */
package com.qualafen.passwordmanager.ui.screens

import android.content.Context
import android.net.Uri

import com.qualafen.passwordmanager.utils.ImportFormat
import com.qualafen.passwordmanager.utils.ImportResult

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun parseFile(
    context: Context,
    uri: Uri,
    parsed: (ImportResult) -> Unit,
    parseError: (String) -> Unit,
) {
    try {
        val text =
            withContext(Dispatchers.IO) {
                // A null stream becomes an exception, so it reaches parseError like any other read
                // failure.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    BufferedReader(InputStreamReader(input, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).readText()
                } ?: throw IllegalStateException("Could not read file")
            }
        parsed(ImportFormat.parse(text))
    } catch (e: Exception) {
        // Falls back to generic text when the exception has no message.
        parseError(e.message ?: "Could not parse file")
    }
}
