/*
 * Folder record whose snake_case JSON fields are mapped to camelCase properties by Gson; parentId
 * may be null.
 */
package com.qualafen.passwordmanager.data.models

import com.google.gson.annotations.SerializedName

data class FolderResponse(
    val id: String,
    @SerializedName("parent_id") val parentId: String?,
    val name: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String
)
