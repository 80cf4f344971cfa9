/*
 * Holds a user profile that Gson reads from JSON, mapping snake_case keys to camelCase properties;
 * every parameter has a default, so absent keys leave empty strings, zero or false.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class UserProfileDto(
    val id: Int = 0,
    val username: String = "",
    val email: String = "",
    @SerializedName("full_name") val fullName: String = "",
    @SerializedName("role_label") val roleLabel: String = "",
    @SerializedName("avatar_url") val avatarUrl: String = "",
    @SerializedName("can_send_reminders") val canSendReminders: Boolean = false,
)
