package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/** A single equipment usage log entry. */
data class UsageLogItemDto(
    val id: Int = 0,
    @SerializedName("equipment_name") val equipmentName: String = "",
    @SerializedName("quantity_used") val quantityUsed: Double = 0.0,
    val unit: String = "",
    @SerializedName("use_date") val useDate: String = "",
    val purpose: String = "",
)
