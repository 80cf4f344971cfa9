/*
 * Holds one project row decoded from JSON by Gson, with @SerializedName mapping the snake_case
 * keys onto camelCase properties, while id, code, name and status match by their own names.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor that Gson uses,
 * and a key absent from the JSON keeps its default, e.g. a missing category_color gives "#3b82f6".
 */
data class ProjectItemDto(
    val id: Int = 0,
    val code: String = "",
    val name: String = "",
    @SerializedName("project_type") val projectType: String = "",
    @SerializedName("project_type_label") val projectTypeLabel: String = "",
    val status: String = "",
    @SerializedName("status_label") val statusLabel: String = "",
    @SerializedName("progress_percent") val progressPercent: Int = 0,
    @SerializedName("total_tasks") val totalTasks: Int = 0,
    @SerializedName("done_tasks") val doneTasks: Int = 0,
    @SerializedName("is_overdue") val isOverdue: Boolean = false,
    @SerializedName("start_date") val startDate: String = "",
    @SerializedName("end_date") val endDate: String = "",
    @SerializedName("category_name") val categoryName: String = "",
    @SerializedName("category_color") val categoryColor: String = "#3b82f6",
    @SerializedName("supervisor_name") val supervisorName: String = "",
    @SerializedName("parent_rp_code") val parentRpCode: String = "",
    @SerializedName("experiments_count") val experimentsCount: Int = 0,
    @SerializedName("updated_at") val updatedAt: String = "",
)
