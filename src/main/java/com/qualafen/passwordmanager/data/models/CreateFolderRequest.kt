/*
 * Holds a new folder's name; parentId defaults to null when not given.
 */
package com.qualafen.passwordmanager.data.models

data class CreateFolderRequest(
    val name: String,
    val parentId: String? = null
)
