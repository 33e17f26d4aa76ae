/*
 * One audit event, with its timestamp and details kept as unparsed strings.
 */
package com.quavovik.admin.api

data class AdminAuditEventDto(
    val id: Long,
    val occurredAtUtc: String,
    val eventType: String,
    val correlationId: String,
    val detailsJson: String
)
