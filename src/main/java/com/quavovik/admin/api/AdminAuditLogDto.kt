/*
 * Wraps a list of audit events, empty when constructed without items.
 */
package com.quavovik.admin.api

data class AdminAuditLogDto(
    val items: List<AdminAuditEventDto> = emptyList()
)
