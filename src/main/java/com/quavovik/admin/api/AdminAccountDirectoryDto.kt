/*
 * Holds account summaries; constructing it without items gives an empty list.
 */
package com.quavovik.admin.api

data class AdminAccountDirectoryDto(
    val items: List<AdminAccountSummaryDto> = emptyList()
)
