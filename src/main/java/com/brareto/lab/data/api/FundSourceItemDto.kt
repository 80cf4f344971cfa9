/*
 * Holds one funding source read from JSON by Gson, with a display-ready balance string.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so absent keys keep it.
 */
data class FundSourceItemDto(
    val id: Int = 0,
    val name: String = "",
    @SerializedName("balance_display") val balanceDisplay: String = "",
    val description: String = ""
)
