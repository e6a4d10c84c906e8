/*
 * Builds the UpdateApi client against a bucket base URL, taken from a system property or the
 * default, and derives the version file's URL from that base.
 */
package com.qualafen.passwordmanager.data.api

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object UpdateApiClient {
    private val BUCKET_BASE = System.getProperty("vault.update.url", "https://objectstorage.ap-mumbai-1.oraclecloud.com/n/YOUR_NAMESPACE/b/securevault-android/o/")

    val VERSION_URL = BUCKET_BASE + "apk/version.json"

    /**
     * OkHttp applies the read timeout to each read and not to the whole transfer, so a long APK
     * download is not cut off after 60 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    val api: UpdateApi = Retrofit.Builder()
        .baseUrl(BUCKET_BASE)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(UpdateApi::class.java)
}
