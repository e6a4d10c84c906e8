/*
 * Holds one shared ApiService whose OkHttp client adds a bearer header from a mutable token and
 * logs request headers. Calling setToken, including with null, changes the header for every
 * request made after it.
 */
package com.qualafen.passwordmanager.data.api

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private const val BASE_URL = "https://vault-api.example/api/"

    private var authToken: String? = null

    fun setToken(token: String?) {
        authToken = token
    }

    /**
     * This interceptor is added before the logging one, so the log sees the Authorization header
     * and must redact it.
     */
    private val authInterceptor = Interceptor { chain ->
        val request = chain.request().newBuilder().apply {
            authToken?.let { addHeader("Authorization", "Bearer $it") }
        }.build()
        chain.proceed(request)
    }

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.HEADERS
        redactHeader("Authorization")
    }

    private val client = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .addInterceptor(loggingInterceptor)
        .build()

    /**
     * This is built once, on first access to RetrofitClient, so the system property must be set
     * before then; Retrofit rejects a base URL without a trailing slash.
     */
    val api: ApiService = Retrofit.Builder()
        .baseUrl(System.getProperty("vault.api.url", BASE_URL))
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
