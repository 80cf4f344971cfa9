/*
 * Holds the one BraretoApiService the app talks through: Retrofit with Gson over an OkHttp client
 * that adds "Authorization: Bearer <token>" to every request while a token is set. configure
 * points it at a server and token; the service is rebuilt only when the base URL changes, since
 * the token is read on each request.
 */
package com.brareto.lab.data.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    @Volatile private var baseUrl = "https://lab.example/"
    @Volatile private var token: String? = null
    @Volatile private var service: BraretoApiService? = null

    @Synchronized
    fun configure(baseUrl: String, token: String?) {
        val url = normalizeBaseUrl(baseUrl)
        if (url != this.baseUrl) service = null
        this.baseUrl = url
        this.token = token
    }

    fun currentToken(): String? = token

    /** " lab.example/api " → "https://lab.example/api/"; a given http:// or https:// is kept. */
    fun normalizeBaseUrl(url: String): String {
        val u = url.trim()
        val withScheme = if (u.startsWith("http://", true) || u.startsWith("https://", true)) u else "https://$u"
        return if (withScheme.endsWith("/")) withScheme else "$withScheme/"
    }

    @Synchronized
    fun get(): BraretoApiService = service ?: build().also { service = it }

    /** One client for every server: the token is read on each request, so only Retrofit is rebuilt. */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val req = chain.request()
            val t = token
            chain.proceed(if (!t.isNullOrBlank()) req.newBuilder().header("Authorization", "Bearer $t").build() else req)
        }
        .build()

    private fun build(): BraretoApiService {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(http)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(BraretoApiService::class.java)
    }
}
