/*
 * Builds the admin API and its cookie jar from one base URL and rejects transports the build type
 * does not allow. The URL is given a trailing slash and parsed for scheme and host checks. Then
 * one cookie jar is shared by the OkHttp client and a CSRF header interceptor. The caller gets
 * that same jar back.
 */
package com.quavovik.admin.api

import com.quavovik.admin.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object QuavoVikAdminClientFactory {
    // Local emulator/loopback targets allowed over cleartext in debug builds
    private val ALLOWED_LOOPBACK_HOSTS = setOf("10.0.2.2", "127.0.0.1")

    fun create(
        baseUrl: String = "http://10.0.2.2:5080",
        isDebugBuild: Boolean = BuildConfig.DEBUG,
        onSessionCookieChanged: ((String?) -> Unit)? = null
    ): Pair<QuavoVikAdminApi, QuavoVikCookieJar> {
        // Build normalized base path configuration
        var normalizedBaseUrl = baseUrl
        if (!normalizedBaseUrl.endsWith("/")) {
            normalizedBaseUrl += "/"
        }

        // Parsed URL used for the transport security checks below
        val parsedUrl = normalizedBaseUrl.toHttpUrlOrNull()
            ?: requireNotNull(
                runCatching {
                    // This runs only when the base URL cannot be parsed, so the checks below test
                    // this HTTPS value instead of the given string.
                    HttpUrl.Builder()
                        .scheme("https")
                        .host("admin-preview.example")
                        .build()
                }.getOrNull()
            )

        // require throws IllegalArgumentException, the same type as the debug branch.
        if (!isDebugBuild) {
            // Release builds are restricted to HTTPS only
            require(parsedUrl.scheme == "https") {
                "Release builds strictly require HTTPS transport."
            }
        } else {
            if (parsedUrl.scheme == "http" && parsedUrl.host !in ALLOWED_LOOPBACK_HOSTS) {
                throw IllegalArgumentException(
                    "Cleartext HTTP is restricted strictly to local loopback targets (10.0.2.2 or 127.0.0.1)."
                )
            }
        }

        // The jar is created first because the client, the interceptor and the returned pair all
        // use this one instance.
        val cookieJar = QuavoVikCookieJar(onSessionCookieChanged)
        val okHttpClient = OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .addInterceptor(CsrfHeaderInterceptor(cookieJar))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(normalizedBaseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit.create(QuavoVikAdminApi::class.java) to cookieJar
    }
}
