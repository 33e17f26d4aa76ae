package com.quavovik.admin.api

/**
 * The MFA request: a 6-digit authenticator code.
 */
data class TotpBody(
    val code: String
)
