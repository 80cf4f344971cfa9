/*
 * Conversation-list reply. Keys missing from the response fall back to false, null or an empty
 * list.
 */
package com.brareto.lab.data.api

data class ConversationsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val conversations: List<ConversationItemDto> = emptyList(),
)
