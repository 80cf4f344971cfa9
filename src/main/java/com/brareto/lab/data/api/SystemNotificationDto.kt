package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/** A system notification. */
data class SystemNotificationDto(
    val id: Int = 0,
    val message: String = "",
    val link: String = "",
    @SerializedName("is_read") val isRead: Boolean = false,
    @SerializedName("created_at") val createdAt: String = "",
)
