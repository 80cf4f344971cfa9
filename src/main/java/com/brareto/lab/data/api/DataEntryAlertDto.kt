/*
 * Describes one data-entry alert read with Gson. SerializedName maps the snake_case JSON keys onto
 * camelCase fields.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/**
 * Absent keys default to kind SCHEDULE_DUE, urgency MEDIUM, experiment id 0 and empty strings.
 */
data class DataEntryAlertDto(
    val id: String = "",
    val kind: String = "SCHEDULE_DUE",
    @SerializedName("experiment_id") val experimentId: Int = 0,
    @SerializedName("experiment_code") val experimentCode: String = "",
    @SerializedName("experiment_title") val experimentTitle: String = "",
    @SerializedName("sender_name") val senderName: String = "",
    val message: String = "",
    val urgency: String = "MEDIUM",
    @SerializedName("created_at") val createdAt: String = "",
)
