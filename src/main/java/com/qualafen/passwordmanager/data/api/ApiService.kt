/*
 * Declares the vault server's REST endpoints as suspend functions that Retrofit turns into HTTP
 * calls, with each path resolved against the base URL chosen in RetrofitClient. Bodies and replies
 * are converted by that client's Gson converter. Functions with no return type ignore the reply
 * body, and Retrofit throws HttpException from a suspend call that gets a non-2xx status. Calls
 * carry a bearer header only after a token has been given to RetrofitClient.setToken, which
 * register and login do not need.
 */
package com.qualafen.passwordmanager.data.api

import com.qualafen.passwordmanager.data.models.ActivityEvent
import com.qualafen.passwordmanager.data.models.ActivityRecordRequest
import com.qualafen.passwordmanager.data.models.AuthResponse
import com.qualafen.passwordmanager.data.models.ChangePasswordRequest
import com.qualafen.passwordmanager.data.models.ChangePasswordResponse
import com.qualafen.passwordmanager.data.models.CreateFolderRequest
import com.qualafen.passwordmanager.data.models.CreatePasswordRequest
import com.qualafen.passwordmanager.data.models.FavoriteRequest
import com.qualafen.passwordmanager.data.models.FolderResponse
import com.qualafen.passwordmanager.data.models.KeypairUploadRequest
import com.qualafen.passwordmanager.data.models.LoginRequest
import com.qualafen.passwordmanager.data.models.MeResponse
import com.qualafen.passwordmanager.data.models.PasswordEntryResponse
import com.qualafen.passwordmanager.data.models.PasswordHistoryResponse
import com.qualafen.passwordmanager.data.models.PubKeyResponse
import com.qualafen.passwordmanager.data.models.RegisterRequest
import com.qualafen.passwordmanager.data.models.ShareResponse
import com.qualafen.passwordmanager.data.models.UpdateFolderRequest

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    // Auth
    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequest): AuthResponse

    /**
     * Returns the session token together with the salt and email.
     */
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): AuthResponse

    @GET("auth/me")
    suspend fun me(): MeResponse

    /**
     * Returns nothing, so any reply body is discarded.
     */
    @POST("auth/keypair")
    suspend fun setKeypair(@Body request: KeypairUploadRequest)

    // Passwords
    @GET("passwords")
    suspend fun getPasswords(): List<PasswordEntryResponse>

    @POST("passwords")
    suspend fun createPassword(@Body request: CreatePasswordRequest): PasswordEntryResponse

    /**
     * Sends the whole entry again using the create model, so every field is replaced, and returns
     * the server's updated copy.
     */
    @PUT("passwords/{id}")
    suspend fun updatePassword(@Path("id") id: String, @Body request: CreatePasswordRequest): PasswordEntryResponse

    /**
     * This is a separate endpoint from permanentDelete and emptyTrash, and restorePassword
     * reverses it.
     */
    @DELETE("passwords/{id}")
    suspend fun deletePassword(@Path("id") id: String)

    // Trash
    @GET("passwords/trash")
    suspend fun getTrash(): List<PasswordEntryResponse>

    @POST("passwords/{id}/restore")
    suspend fun restorePassword(@Path("id") id: String)

    @DELETE("passwords/{id}/permanent")
    suspend fun permanentDelete(@Path("id") id: String)

    @DELETE("passwords/trash")
    suspend fun emptyTrash()

    /**
     * Returns the changed entry so the caller can replace its own copy without fetching the list
     * again.
     */
    @PATCH("passwords/{id}/favorite")
    suspend fun toggleFavorite(
        @Path("id") id: String,
        @Body request: FavoriteRequest
    ): PasswordEntryResponse

    /**
     * The history is fetched per entry, using the same id as the other passwords/{id} paths.
     */
    @GET("passwords/{id}/history")
    suspend fun getHistory(@Path("id") id: String): List<PasswordHistoryResponse>

    // Folders
    @GET("folders")
    suspend fun getFolders(): List<FolderResponse>

    @POST("folders")
    suspend fun createFolder(@Body request: CreateFolderRequest): FolderResponse

    /**
     * With default Gson settings, null fields of UpdateFolderRequest are left out of the body, so
     * this call cannot clear a value to null.
     */
    @PATCH("folders/{id}")
    suspend fun updateFolder(@Path("id") id: String, @Body request: UpdateFolderRequest): FolderResponse

    /** The same update as a raw JSON body, so that a null parentId is sent and not dropped. */
    @PATCH("folders/{id}")
    suspend fun moveFolder(@Path("id") id: String, @Body request: RequestBody): FolderResponse

    /**
     * The mode is sent as a query string, as in folders/{id}?mode=..., and its accepted values are
     * decided by the server.
     */
    @DELETE("folders/{id}")
    suspend fun deleteFolder(@Path("id") id: String, @Query("mode") mode: String)

    // Activity log
    @GET("activity")
    suspend fun listActivity(@Query("limit") limit: Int = 100): List<ActivityEvent>

    /**
     * Gson serializes the metadata map as a nested JSON object.
     */
    @POST("activity")
    suspend fun recordActivity(@Body request: ActivityRecordRequest)

    // Sharing — discovery
    @GET("users/by-email/{email}/pubkey")
    suspend fun lookupPubKey(@Path("email") email: String): PubKeyResponse

    /**
     * Incoming and outgoing shares come back as the same ShareResponse shape and differ only by
     * path.
     */
    @GET("shares/incoming")
    suspend fun incomingShares(): List<ShareResponse>

    @GET("shares/outgoing")
    suspend fun outgoingShares(): List<ShareResponse>

    // Sharing — lifecycle
    @PATCH("shares/{id}")
    suspend fun acceptShare(@Path("id") id: String, @Body body: Map<String, String>)

    /**
     * This uses the same shares/{id} resource that acceptShare patches with a free-form string
     * map.
     */
    @DELETE("shares/{id}")
    suspend fun revokeShare(@Path("id") id: String)

    @POST("auth/change-password")
    suspend fun changePassword(@Body request: ChangePasswordRequest): ChangePasswordResponse
}
