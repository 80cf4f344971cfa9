/*
 * Gson fills one message, which points to its conversation by id and title.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/**
 * createdAt stays the raw JSON string, and nothing here parses it.
 */
data class PulseMessageDto(
    val id: Int = 0,
    @SerializedName("conversation_id") val conversationId: Int = 0,
    @SerializedName("conversation_title") val conversationTitle: String = "",
    @SerializedName("sender_name") val senderName: String = "",
    val content: String = "",
    @SerializedName("created_at") val createdAt: String = ""
)
