/*
 * Body for quick-saving one session's readings, serialized with snake_case JSON keys.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/**
 * Only recordDate and sessionName lack defaults; the rest start empty or null.
 */
data class ElnQuickSaveRequest(
    @SerializedName("session_id") val sessionId: Int? = null,
    @SerializedName("record_date") val recordDate: String,
    @SerializedName("session_name") val sessionName: String,
    val temperature: String = "",
    val humidity: String = "",
    val notes: String = "",
    @SerializedName("missing_data_reason") val missingDataReason: String = "",
    val values: Map<String, String> = emptyMap(),
)
