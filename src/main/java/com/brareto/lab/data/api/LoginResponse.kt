/*
 * Parsed login reply; missing keys leave ok false and every other field null.
 */
package com.brareto.lab.data.api

data class LoginResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val token: String? = null,
    val user: UserProfileDto? = null,
    val organization: OrgDto? = null,
    val capabilities: CapabilitiesDto? = null,
    val badges: BadgesDto? = null
)
