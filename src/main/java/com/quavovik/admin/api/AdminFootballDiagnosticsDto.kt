/*
 * Football provider status: credential flag, hourly budget used and its limit, competition and
 * fixture counts, and recent runs, which default to empty.
 */
package com.quavovik.admin.api

data class AdminFootballDiagnosticsDto(
    val providerName: String,
    val credentialConfigured: Boolean,
    val hourlyBudgetUsed: Int,
    val hourlyBudgetLimit: Int,
    val competitionsCount: Int,
    val fixturesCount: Int,
    val recentRuns: List<AdminFootballRunDto> = emptyList()
)
