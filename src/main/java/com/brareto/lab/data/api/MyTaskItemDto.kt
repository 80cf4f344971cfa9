/*
 * Describes one task in the user's task list, read from JSON whose snake_case keys are mapped
 * through SerializedName.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class MyTaskItemDto(
    val id: Int = 0,
    @SerializedName("project_id") val projectId: Int = 0,
    @SerializedName("project_code") val projectCode: String = "",
    @SerializedName("project_name") val projectName: String = "",
    val title: String = "",
    val description: String = "",
    val status: String = "TODO",
    @SerializedName("status_label") val statusLabel: String = "",
    val priority: String = "MEDIUM",
    val progress: Int = 0,
    @SerializedName("due_date") val dueDate: String = "",
    @SerializedName("is_overdue") val isOverdue: Boolean = false,
    @SerializedName("assignee_name") val assigneeName: String = ""
)
