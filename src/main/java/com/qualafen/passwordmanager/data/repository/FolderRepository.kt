/*
 * Thin wrappers over the shared API client's folder endpoints for listing, creating, renaming,
 * moving and deleting folders.
 */
package com.qualafen.passwordmanager.data.repository

import com.qualafen.passwordmanager.data.api.RetrofitClient
import com.qualafen.passwordmanager.data.models.CreateFolderRequest
import com.qualafen.passwordmanager.data.models.FolderResponse
import com.qualafen.passwordmanager.data.models.UpdateFolderRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class FolderRepository {
    suspend fun list(): List<FolderResponse> = RetrofitClient.api.getFolders()

    suspend fun create(name: String, parentId: String?): FolderResponse =
        RetrofitClient.api.createFolder(CreateFolderRequest(name = name, parentId = parentId))

    /**
     * Rename and move share one update endpoint, and each passes only the field it changes; a move
     * always sends parentId, null for the top level.
     */
    suspend fun rename(id: String, name: String): FolderResponse =
        RetrofitClient.api.updateFolder(id, UpdateFolderRequest(name = name))

    /**
     * The body is built by hand as JSON so that a null parentId appears as an explicit JSON null;
     * for example, move(id, null) sends {"parentId":null}.
     */
    suspend fun move(id: String, parentId: String?): FolderResponse =
        RetrofitClient.api.moveFolder(id, JSONObject().put("parentId", parentId ?: JSONObject.NULL)
            .toString().toRequestBody("application/json".toMediaType()))

    /**
     * Any mode other than these two strings throws IllegalArgumentException before a request is
     * made.
     */
    suspend fun delete(id: String, mode: String) {
        require(mode == "cascade" || mode == "orphan") { "mode must be cascade or orphan" }
        RetrofitClient.api.deleteFolder(id, mode)
    }
}
