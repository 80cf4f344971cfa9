/*
 * Summarises one conversation: its title, type, unread count, participant count and a preview of
 * the latest message.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class ConversationItemDto(
    val id: Int = 0,
    val title: String = "",
    val type: String = "DM",
    @SerializedName("project_id") val projectId: Int? = null,
    @SerializedName("unread_count") val unreadCount: Int = 0,
    @SerializedName("last_message") val lastMessage: String = "",
    @SerializedName("last_sender") val lastSender: String = "",
    @SerializedName("last_message_at") val lastMessageAt: String = "",
    @SerializedName("participant_count") val participantCount: Int = 0
)
