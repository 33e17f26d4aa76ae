/*
 * Adds the stored XSRF-TOKEN cookie value for the request's host as an X-XSRF-TOKEN header on
 * POST, PUT, PATCH and DELETE requests; all other requests pass through unchanged.
 */
package com.quavovik.admin.api

import okhttp3.Interceptor
import okhttp3.Response

class CsrfHeaderInterceptor(
    private val cookieJar: QuavoVikCookieJar
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val method = request.method.uppercase()
        val mutating = method in setOf("POST", "PUT", "PATCH", "DELETE")
        if (!mutating) return chain.proceed(request)

        val token = cookieJar.getXsrfToken(request.url.host)
        // With no token, or a blank one, the request is still sent, just without the header.
        val nextRequest = if (token.isNullOrBlank()) {
            request
        } else {
            request.newBuilder()
                .header("X-XSRF-TOKEN", token)
                .build()
        }
        return chain.proceed(nextRequest)
    }
}
