/*
 * Notifications feed reply that combines a summary of counters, dataEntryAlerts and notifications,
 * mapping snake_case keys through @SerializedName.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/**
 * Because every field has a default, summary is a zeroed NotificationsSummaryDto when absent.
 */
data class NotificationsFeedResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val summary: NotificationsSummaryDto = NotificationsSummaryDto(),
    @SerializedName("data_entry_alerts") val dataEntryAlerts: List<DataEntryAlertDto> = emptyList(),
    val notifications: List<SystemNotificationDto> = emptyList()
)
