/*
 * Four integer counters for notification state, each zero by default; NotificationsFeedResponse
 * embeds this as its summary.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class NotificationsSummaryDto(
    @SerializedName("unread_notifications") val unreadNotifications: Int = 0,
    @SerializedName("unread_messages") val unreadMessages: Int = 0,
    @SerializedName("urgent_eln_count") val urgentElnCount: Int = 0,
    @SerializedName("overdue_tasks_count") val overdueTasksCount: Int = 0
)
