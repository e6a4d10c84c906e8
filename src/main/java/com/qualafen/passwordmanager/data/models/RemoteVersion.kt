package com.qualafen.passwordmanager.data.models

import com.google.gson.annotations.SerializedName

/**
 * DTO for the JSON version manifest.
 */
data class RemoteVersion(
    val versionName: String,
    val versionCode: Int,
    
    @SerializedName("gitSha")
    val gitSha: String?,
    
    @SerializedName("commitSha")
    val commitSha: String?,
    
    @SerializedName("buildDate")
    val buildDate: String?,
    
    @SerializedName("buildTime")
    val buildTime: String?,
    
    @SerializedName("sizeBytes")
    val sizeBytes: Long?,
    
    @SerializedName("downloadUrl")
    val downloadUrl: String
) {
    /**
     * Returns gitSha, falling back to commitSha, or an empty string
     * when neither is set.
     */
    val effectiveSha: String
        get() = gitSha ?: commitSha ?: ""
}
