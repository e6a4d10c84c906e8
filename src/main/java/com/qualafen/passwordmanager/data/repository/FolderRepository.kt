package com.qualafen.passwordmanager.data.repository

import com.qualafen.passwordmanager.data.api.RetrofitClient
import com.qualafen.passwordmanager.data.models.CreateFolderRequest
import com.qualafen.passwordmanager.data.models.FolderResponse
import com.qualafen.passwordmanager.data.models.UpdateFolderRequest

class FolderRepository {
    suspend fun list(): List<FolderResponse> = RetrofitClient.api.getFolders()

    suspend fun create(name: String, parentId: String?): FolderResponse =
        RetrofitClient.api.createFolder(CreateFolderRequest(name = name, parentId = parentId))

    /**
     * Rename and move share one update endpoint, and each passes only the field it changes.
     */
    suspend fun rename(id: String, name: String): FolderResponse =
        RetrofitClient.api.updateFolder(id, UpdateFolderRequest(name = name))

    suspend fun move(id: String, parentId: String?): FolderResponse =
        RetrofitClient.api.updateFolder(id, UpdateFolderRequest(parentId = parentId))

    suspend fun delete(id: String, mode: String) {
        // An invalid mode throws IllegalArgumentException before any network call is made.
        require(mode == "cascade" || mode == "orphan") { "mode must be cascade or orphan" }
        RetrofitClient.api.deleteFolder(id, mode)
    }
}
