/*
 * Models admin sign-in as three states: signed out, awaiting MFA for a known identity, or signed
 * in with an overview loaded.
 */
package com.quavovik.admin.api

sealed interface AdminSessionState {
    data object SignedOut : AdminSessionState
    data class MfaRequired(val email: String, val roles: List<String>) : AdminSessionState
    data class Authenticated(
        val email: String,
        val roles: List<String>,
        val overview: AdminOverviewDto
    ) : AdminSessionState
}
