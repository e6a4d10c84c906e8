/*
 * Gson model for one activity-log entry from listActivity; @SerializedName maps the server's
 * snake_case keys, and the nullable fields may be missing.
 */
package com.qualafen.passwordmanager.data.models

import com.google.gson.annotations.SerializedName

data class ActivityEvent(
    val id: String,
    @SerializedName("actor_email") val actorEmail: String?,
    val action: String,
    @SerializedName("entry_id") val entryId: String?,
    @SerializedName("entry_name") val entryName: String?,
    val ip: String?,
    @SerializedName("user_agent") val userAgent: String?,
    @SerializedName("created_at") val createdAt: String,
)
