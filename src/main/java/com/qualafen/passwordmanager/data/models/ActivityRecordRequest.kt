/*
 * Body for recordActivity; default Gson settings omit the null fields.
 */
package com.qualafen.passwordmanager.data.models

data class ActivityRecordRequest(
    val action: String,
    val entryId: String? = null,
    val metadata: Map<String, Any?>? = null,
)
