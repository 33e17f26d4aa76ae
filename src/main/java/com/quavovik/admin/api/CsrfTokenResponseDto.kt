/*
 * Holds the header and cookie names a client uses for its CSRF token.
 */
package com.quavovik.admin.api

data class CsrfTokenResponseDto(
    val headerName: String = "X-XSRF-TOKEN",
    val cookieName: String = "XSRF-TOKEN"
)
