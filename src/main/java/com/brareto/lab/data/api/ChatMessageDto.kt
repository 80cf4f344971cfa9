/*
 * Carries one chat message read from JSON, with snake_case keys mapped through SerializedName.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class ChatMessageDto(
    val id: Int = 0,
    @SerializedName("sender_id") val senderId: Int? = null,
    @SerializedName("sender_name") val senderName: String = "",
    @SerializedName("is_mine") val isMine: Boolean = false,
    val content: String = "",
    @SerializedName("image_url") val imageUrl: String = "",
    @SerializedName("created_at") val createdAt: String = ""
)
