/*
 * Holds the admin dashboard summary that the overview endpoint returns and that the authenticated
 * session state carries.
 */
package com.quavovik.admin.api

/**
 * Timestamps stay plain strings with no parsing, and the default values apply only when Kotlin
 * code calls the constructor.
 */
data class AdminOverviewDto(
    val environmentName: String,
    val generatedAtUtc: String? = null,
    val databaseStatus: String,
    val cacheStatus: String,
    val totalAccounts: Int,
    val activeSessions: Int,
    val openSupportCases: Int,
    val footballCompetitionsCount: Int = 0,
    val footballFixturesCount: Int = 0,
    val lastFootballSyncUtc: String? = null,
    val footballHourlyBudgetUsed: Int,
    val footballHourlyBudgetLimit: Int,
    val flightLabSessionsCount: Int,
    val kenoLabDrawsCount: Int,
    val auditEventsLast24Hours: Int,
    val scopeNotice: String
)
