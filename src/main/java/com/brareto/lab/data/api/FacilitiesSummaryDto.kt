/*
 * Holds the counts for the facilities summary; each one stays zero when the reply leaves out its
 * key.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class FacilitiesSummaryDto(
    val total: Int = 0,
    val devices: Int = 0,
    val chemicals: Int = 0,
    @SerializedName("low_stock") val lowStock: Int = 0,
    @SerializedName("my_allocations") val myAllocations: Int = 0
)
