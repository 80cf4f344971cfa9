/*
 * Counts the user's tasks as total, active, overdue and done, each zero by default.
 */
package com.brareto.lab.data.api

data class MyTasksSummaryDto(
    val total: Int = 0,
    val active: Int = 0,
    val overdue: Int = 0,
    val done: Int = 0
)
