/*
 * Holds a total and a due-or-overdue count, parsed from JSON by Gson.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class ElnSummaryDto(
    val total: Int = 0,
    @SerializedName("due_or_overdue") val dueOrOverdue: Int = 0,
)
