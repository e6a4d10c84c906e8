/*
 * Describes one share record as Gson reads it from JSON: @SerializedName maps each snake_case key
 * to a camelCase property, while unannotated keys such as id, role and state must match the
 * property name exactly.
 */
package com.qualafen.passwordmanager.data.models

import com.google.gson.annotations.SerializedName

/**
 * Timestamps, role and state are kept as unparsed strings.
 */
data class ShareResponse(
    val id: String,
    @SerializedName("entry_id") val entryId: String,
    @SerializedName("entry_name") val entryName: String?,
    @SerializedName("owner_email") val ownerEmail: String?,
    @SerializedName("recipient_email") val recipientEmail: String?,
    val role: String,
    @SerializedName("envelope_ciphertext") val envelopeCiphertext: String,
    @SerializedName("envelope_iv") val envelopeIv: String,
    @SerializedName("expires_at") val expiresAt: String?,
    @SerializedName("view_cap") val viewCap: Int?,
    @SerializedName("view_count") val viewCount: Int,
    @SerializedName("one_time") val oneTime: Boolean,
    @SerializedName("requires_biometric") val requiresBiometric: Boolean,
    val state: String,
    @SerializedName("created_at") val createdAt: String
)
