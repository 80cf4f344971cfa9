/*
 * Holds one treatment that Gson reads from JSON; replicatesCount comes from the replicates_count
 * key and defaults to 1 when that key is absent.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class TreatmentDto(
    val id: Int = 0,
    val code: String = "",
    val name: String = "",
    @SerializedName("replicates_count") val replicatesCount: Int = 1,
)
