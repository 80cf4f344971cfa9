/*
 * Result of sending a message: ok flag, optional error, returned message.
 */
package com.brareto.lab.data.api

data class ChatSendResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val message: ChatMessageDto? = null
)
