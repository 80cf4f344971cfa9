/*
 * Holds the parsed finance summary reply: an ok flag, optional error, aggregate stats, and fund
 * and transaction lists that default to empty.
 */
package com.brareto.lab.data.api

data class FinanceSummaryResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val summary: FinanceSummaryStatsDto = FinanceSummaryStatsDto(),
    val funds: List<FundSourceItemDto> = emptyList(),
    val transactions: List<TransactionItemDto> = emptyList()
)
