/*
 * Holds one IP record read from JSON by Gson; annotated fields map snake_case keys to camelCase
 * properties.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class IpItemDto(
    val id: Int = 0,
    val code: String = "",
    val title: String = "",
    @SerializedName("ip_type_label") val ipTypeLabel: String = "",
    val status: String = "",
    @SerializedName("status_label") val statusLabel: String = "",
    @SerializedName("progress_percent") val progressPercent: Int = 0,
    @SerializedName("registration_date") val registrationDate: String = ""
)
