/*
 * Holds cookies in memory, keyed by exact URL host and then cookie name, and drops expired cookies
 * both on save and on load. After every save, and on clear, it reports the current session cookie
 * to an optional listener. The CSRF interceptor reads the XSRF-TOKEN cookie from here through
 * getXsrfToken.
 */
package com.quavovik.admin.api

import java.util.concurrent.ConcurrentHashMap
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class QuavoVikCookieJar(
    private val onSessionCookieChanged: ((String?) -> Unit)? = null
) : CookieJar {
    private val cookiesByHost = ConcurrentHashMap<String, MutableMap<String, Cookie>>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val store = cookiesByHost.computeIfAbsent(url.host) { ConcurrentHashMap() }
        cookies.forEach { cookie ->
            // An already expired cookie removes the stored one with the same name.
            if (cookie.expiresAt <= System.currentTimeMillis()) {
                store.remove(cookie.name)
            } else {
                store[cookie.name] = cookie
            }
        }
        // The __Host-bz_sid cookie takes priority over bz_sid. The listener receives "name=value",
        // or null when neither cookie is stored for this host.
        val sidCookie = store["__Host-bz_sid"] ?: store["bz_sid"]
        onSessionCookieChanged?.invoke(sidCookie?.let { "${it.name}=${it.value}" })
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        val store = cookiesByHost[url.host] ?: return emptyList()
        store.entries.removeIf { it.value.expiresAt <= now }
        return store.values.toList()
    }

    fun getXsrfToken(host: String): String? = cookiesByHost[host]?.get("XSRF-TOKEN")?.value

    fun clear() {
        cookiesByHost.clear()
        onSessionCookieChanged?.invoke(null)
    }
}
