/*
 * Wraps the messages of one conversation with an ok flag and optional error text.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class ChatMessagesResponse(
    val ok: Boolean = false,
    val error: String? = null,
    @SerializedName("conversation_id") val conversationId: Int = 0,
    val messages: List<ChatMessageDto> = emptyList()
)
