/*
 * One equipment or chemical allocation held by the current user, as the facilities overview lists
 * it; snake_case keys map through @SerializedName.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class AllocationItemDto(
    val id: Int = 0,
    @SerializedName("equipment_id") val equipmentId: Int = 0,
    @SerializedName("equipment_name") val equipmentName: String = "",
    val quantity: Double = 0.0,
    val unit: String = "",
    @SerializedName("allocated_date") val allocatedDate: String = "",
    val purpose: String = "",
)
