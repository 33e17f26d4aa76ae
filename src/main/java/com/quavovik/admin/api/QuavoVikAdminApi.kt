/*
 * Declares the Retrofit suspend endpoints of the admin backend. The sign-in steps are CSRF token,
 * login, TOTP verification and logout, and the admin reads are overview, accounts, support cases,
 * football diagnostics and audit logs.
 */
package com.quavovik.admin.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface QuavoVikAdminApi {
    @GET("/api/v1/auth/csrf")
    suspend fun fetchCsrf(): CsrfTokenResponseDto

    @POST("/api/v1/auth/login")
    suspend fun login(@Body body: LoginBody): UserProfileResponseDto

    /**
     * This is the second sign-in step and returns the same profile type as login.
     */
    @POST("/api/v1/auth/mfa/totp/verify")
    suspend fun verifyMfa(@Body body: TotpBody): UserProfileResponseDto

    /**
     * A Unit return means any response body is ignored.
     */
    @POST("/api/v1/auth/logout")
    suspend fun logout()

    @GET("/api/v1/admin/overview")
    suspend fun getOverview(): AdminOverviewDto

    @GET("/api/v1/admin/accounts")
    suspend fun getAccounts(): AdminAccountDirectoryDto

    @GET("/api/v1/admin/support-cases")
    suspend fun getSupportCases(): List<SupportCaseDto>

    @GET("/api/v1/admin/football/diagnostics")
    suspend fun getFootballDiagnostics(): AdminFootballDiagnosticsDto

    @GET("/api/v1/admin/audit-logs")
    suspend fun getAuditEvents(): AdminAuditLogDto
}
