/*
 * Pulse reply that groups unreadMessages, elnAlerts and systemNotifications into three lists, each
 * empty by default.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/**
 * ok defaults to false, so a reply without it reads as unsuccessful.
 */
data class NotificationsPulseResponse(
    val ok: Boolean = false,
    @SerializedName("unread_messages") val unreadMessages: List<PulseMessageDto> = emptyList(),
    @SerializedName("eln_alerts") val elnAlerts: List<PulseElnAlertDto> = emptyList(),
    @SerializedName("system_notifications") val systemNotifications: List<PulseSysNotifDto> = emptyList()
)
