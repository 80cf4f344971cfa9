/*
 * Gson decodes one alert here, with snake_case keys mapped onto the experiment and sender
 * properties.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/**
 * If kind is missing, it falls back to SCHEDULE_DUE.
 */
data class PulseElnAlertDto(
    val id: String = "",
    val kind: String = "SCHEDULE_DUE",
    @SerializedName("experiment_id") val experimentId: Int = 0,
    @SerializedName("experiment_code") val experimentCode: String = "",
    @SerializedName("experiment_title") val experimentTitle: String = "",
    @SerializedName("sender_name") val senderName: String = "",
    val message: String = ""
)
