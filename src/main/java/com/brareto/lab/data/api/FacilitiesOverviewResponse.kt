/*
 * Holds the parsed facilities overview reply: an ok flag, optional error text, summary counts and
 * three lists, with snake_case JSON keys mapped through SerializedName.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class FacilitiesOverviewResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val summary: FacilitiesSummaryDto = FacilitiesSummaryDto(),
    val equipments: List<EquipmentItemDto> = emptyList(),
    @SerializedName("my_allocations") val myAllocations: List<AllocationItemDto> = emptyList(),
    @SerializedName("recent_logs") val recentLogs: List<UsageLogItemDto> = emptyList()
)
