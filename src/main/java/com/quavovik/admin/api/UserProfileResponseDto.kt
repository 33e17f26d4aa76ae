/*
 * Profile response where every field has a default, so an empty instance has null identifiers, no
 * roles and both MFA flags false.
 */
package com.quavovik.admin.api

data class UserProfileResponseDto(
    val userId: String? = null,
    val email: String? = null,
    val roles: List<String> = emptyList(),
    val mfaEnabled: Boolean = false,
    val mfaVerifiedInSession: Boolean = false,
    val currentSessionId: String? = null,
    val demoScopeNotice: String? = null
)
