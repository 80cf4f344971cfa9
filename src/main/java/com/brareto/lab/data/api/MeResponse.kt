/*
 * Profile reply with the login reply's fields minus token; absent keys leave ok false.
 */
package com.brareto.lab.data.api

data class MeResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val user: UserProfileDto? = null,
    val organization: OrgDto? = null,
    val capabilities: CapabilitiesDto? = null,
    val badges: BadgesDto? = null
)
