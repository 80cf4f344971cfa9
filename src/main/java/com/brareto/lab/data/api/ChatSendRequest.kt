/*
 * Body for sending a text message to a conversation.
 */
package com.brareto.lab.data.api

data class ChatSendRequest(
    val content: String
)
