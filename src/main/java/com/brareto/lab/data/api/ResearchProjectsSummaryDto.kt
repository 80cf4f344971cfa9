/*
 * Holds the total, ongoing and completed project counts, each zero when absent.
 */
package com.brareto.lab.data.api

data class ResearchProjectsSummaryDto(
    val total:      Int = 0,
    val ongoing:    Int = 0,
    val completed:  Int = 0,
)
