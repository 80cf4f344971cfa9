/*
 * Finance totals arrive as ready-made display strings rather than numbers, and each defaults to a
 * zero-amount text; fundCount is the only numeric field.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class FinanceSummaryStatsDto(
    @SerializedName("total_balance_display") val totalBalanceDisplay: String = "0 đ",
    @SerializedName("recent_income_display") val recentIncomeDisplay: String = "0 đ",
    @SerializedName("recent_expense_display") val recentExpenseDisplay: String = "0 đ",
    @SerializedName("fund_count") val fundCount: Int = 0
)
