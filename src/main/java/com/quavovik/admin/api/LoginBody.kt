package com.quavovik.admin.api

/**
 * The login request; the session manager sends the email already trimmed.
 */
data class LoginBody(
    val email: String,
    val password: String
)
