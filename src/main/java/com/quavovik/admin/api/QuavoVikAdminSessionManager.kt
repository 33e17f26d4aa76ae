/*
 * Runs the admin sign-in flow over the API. signIn checks the input, fetches the CSRF cookie and
 * logs in, then returns either an MFA-required state or an authenticated state with the overview
 * loaded. verifyTotp completes the MFA step. Each authenticated state loads the overview through
 * one guard, which clears stored session data and raises a session-expired error on HTTP 401.
 * signOut clears stored session data even when the logout call throws.
 */
package com.quavovik.admin.api

import retrofit2.HttpException

class QuavoVikAdminSessionManager(
    private val api: QuavoVikAdminApi,
    private val onClearStoredSession: () -> Unit = {}
) {
    suspend fun signIn(email: String, password: String): AdminSessionState {
        // The email check only requires a non-empty trimmed value containing "@"; for example, "
        // a@b " passes and is sent as "a@b".
        require(email.trim().let { it.isNotEmpty() && it.contains("@") }) { "Enter a valid administrative email address." }
        require(password.length >= 8) { "Password must be at least 8 characters." }

        // The CSRF cookie is fetched before login and again once the session has changed.
        api.fetchCsrf()
        val profile = api.login(LoginBody(email.trim(), password))
        api.fetchCsrf()

        // The MFA-required state carries no overview, so the caller then needs verifyTotp, passing
        // this email as the fallback.
        if (!profile.mfaVerifiedInSession) {
            return AdminSessionState.MfaRequired(
                email = profile.email ?: email.trim(),
                roles = profile.roles
            )
        }

        return AdminSessionState.Authenticated(
            email = profile.email ?: email.trim(),
            roles = profile.roles,
            overview = loadOverviewGuarded()
        )
    }

    suspend fun verifyTotp(code: String, fallbackEmail: String): AdminSessionState {
        val normalized = code.trim()
        require(normalized.length == 6 && normalized.all { it.isDigit() }) {
            "Enter a valid 6-digit TOTP authenticator code."
        }

        val profile = try {
            api.verifyMfa(TotpBody(normalized))
        } catch (ex: HttpException) {
            // A 401 here also clears stored session data, but the original HttpException is still
            // rethrown to the caller.
            if (ex.code() == 401) {
                onClearStoredSession()
            }
            throw ex
        }

        return AdminSessionState.Authenticated(
            email = profile.email ?: fallbackEmail,
            roles = profile.roles,
            overview = loadOverviewGuarded()
        )
    }

    suspend fun refreshOverview(email: String, roles: List<String>): AdminSessionState.Authenticated {
        return AdminSessionState.Authenticated(
            email = email,
            roles = roles,
            overview = loadOverviewGuarded()
        )
    }

    private suspend fun loadOverviewGuarded(): AdminOverviewDto {
        return try {
            api.getOverview()
        } catch (ex: HttpException) {
            // Only a 401 becomes AdminSessionExpiredException; any other HTTP error propagates as
            // the original HttpException.
            if (ex.code() == 401) {
                onClearStoredSession()
                throw AdminSessionExpiredException("Administrative session expired (HTTP 401). Sign in again.")
            }
            throw ex
        }
    }

    suspend fun signOut(): AdminSessionState {
        try {
            api.logout()
        } finally {
            onClearStoredSession()
        }
        return AdminSessionState.SignedOut
    }
}
