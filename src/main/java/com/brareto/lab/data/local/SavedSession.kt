/*
 * Holds one stored login as an immutable value whose defaults describe a logged-out session that
 * still carries a server URL and organization name.
 */
package com.brareto.lab.data.local

import com.brareto.lab.data.api.CapabilitiesDto

/**
 * Locally stored login session: auth token, server base URL, user profile and organization,
 * plus the reminder-related permission flags.
 */
data class SavedSession(
    val token: String = "",
    val baseUrl: String = "https://lab.example/",
    val userId: Int = 0,
    val fullName: String = "",
    val roleLabel: String = "",
    val email: String = "",
    val orgName: String = "Example Organization",
    val canSendReminders: Boolean = false,
    val capabilities: CapabilitiesDto = CapabilitiesDto(),
    val remindersEnabled: Boolean = true
) {
    /**
     * Login state depends only on the token, so an empty or whitespace-only token reads as logged
     * out even when the other profile fields are filled.
     */
    val isLoggedIn: Boolean get() = token.isNotBlank()
}
