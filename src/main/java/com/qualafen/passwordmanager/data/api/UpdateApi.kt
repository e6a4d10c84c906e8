/*
 * Both calls take an absolute URL at call time, and because of @Streaming the caller must read and
 * close the APK body.
 */
package com.qualafen.passwordmanager.data.api

import com.qualafen.passwordmanager.data.models.RemoteVersion

import okhttp3.ResponseBody

import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface UpdateApi {
    @GET
    suspend fun getVersion(@Url url: String): RemoteVersion

    @Streaming
    @GET
    suspend fun downloadApk(@Url url: String): ResponseBody
}
