/*
 * Summary of one account; only id and emailMasked have no defaults, so both must be supplied.
 */
package com.quavovik.admin.api

data class AdminAccountSummaryDto(
    val id: String,
    val emailMasked: String,
    val roles: List<String> = emptyList(),
    val mfaEnabled: Boolean = false,
    val isLockedOut: Boolean = false,
    val activeSessionCount: Int = 0
)
