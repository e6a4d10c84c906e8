/*
 * Request body for changing a folder's name, its parent, or both; each field defaults to null.
 */
package com.qualafen.passwordmanager.data.models

data class UpdateFolderRequest(
    val name: String? = null,
    val parentId: String? = null
)
