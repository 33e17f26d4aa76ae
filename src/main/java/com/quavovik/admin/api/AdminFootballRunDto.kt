/*
 * One job run's status, request and upsert counts, and start time kept as a string.
 */
package com.quavovik.admin.api

data class AdminFootballRunDto(
    val id: String,
    val jobName: String,
    val status: String,
    val requestsUsed: Int,
    val recordsUpserted: Int,
    val startedAtUtc: String
)
