/*
 * The unread and urgent counters shown as badges; login, me and the notifications feed fill it,
 * and every counter is zero by default.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class BadgesDto(
    @SerializedName("unread_notifications") val unreadNotifications: Int = 0,
    @SerializedName("unread_messages") val unreadMessages: Int = 0,
    @SerializedName("urgent_eln") val urgentEln: Int = 0
)
