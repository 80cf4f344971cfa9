package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/** Entrée simplifiée de l'annuaire. */
data class DirectoryMemberDto(
    val id: Int = 0,
    @SerializedName("display_name") val displayName: String = "",
    @SerializedName("role_label") val roleLabel: String = "",
    val email: String = "",
    val phone: String = "",
    @SerializedName("avatar_url") val avatarUrl: String = "",
    @SerializedName("is_me") val isMe: Boolean = false,
)
