/*
 * Holds the total, ongoing, overdue and done counts; absent keys decode as zero.
 */
package com.brareto.lab.data.api

data class ProjectsSummaryDto(
    val total: Int = 0,
    val ongoing: Int = 0,
    val overdue: Int = 0,
    val done: Int = 0,
)
