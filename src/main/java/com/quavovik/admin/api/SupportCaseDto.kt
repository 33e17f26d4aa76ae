/*
 * Support case record whose fields, creation time included, are all plain strings.
 */
package com.quavovik.admin.api

data class SupportCaseDto(
    val id: String,
    val subject: String,
    val category: String,
    val priority: String,
    val status: String,
    val description: String,
    val createdAtUtc: String
)
