package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/** A single transaction entry. */
data class TransactionItemDto(
    val id: Int = 0,
    val title: String = "",
    val type: String = "EXPENSE",
    val status: String = "COMPLETED",
    @SerializedName("amount_display") val amountDisplay: String = "",
    val date: String = "",
    @SerializedName("fund_name") val fundName: String = "",
    @SerializedName("project_name") val projectName: String = "",
)
