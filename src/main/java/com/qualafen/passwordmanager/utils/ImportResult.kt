package com.qualafen.passwordmanager.utils

import com.qualafen.passwordmanager.data.models.EntryFormData
import com.qualafen.passwordmanager.data.models.EntryType

/** What ImportFormat.parse found; the column counts are set for CSV only. */
data class ImportResult(
    val sourceFormat: String,
    val folderPaths: List<String>,
    val entries: List<ImportEntry>,
    val warnings: List<String>,
    val typeBreakdown: Map<EntryType, Int>,
    val detectedColumns: Int? = null,
    val customFieldColumns: Int? = null
)

/** One entry to create; folderPath is slash-joined, null for the top level. */
data class ImportEntry(
    val formData: EntryFormData,
    val folderPath: String?
)
