/*
 * Describes one task as Gson reads it, with snake_case JSON keys mapped to camelCase fields
 * through SerializedName.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class TaskItemDto(
    val id: Int = 0,
    val title: String = "",
    val description: String = "",
    val status: String = "TODO",
    @SerializedName("status_label") val statusLabel: String = "",
    val priority: String = "MEDIUM",
    val progress: Int = 0,
    @SerializedName("due_date") val dueDate: String = "",
    @SerializedName("is_overdue") val isOverdue: Boolean = false,
    @SerializedName("assignee_name") val assigneeName: String = "",
)
