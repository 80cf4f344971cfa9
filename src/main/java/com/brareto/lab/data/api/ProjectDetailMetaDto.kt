/*
 * Holds a project's header fields from a detail response, with snake_case JSON keys mapped to
 * camelCase properties.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a missing key leaves zero, an empty string or, for
 * chatConversationId, null. Dates stay raw strings, and progressPercent is kept as sent rather
 * than computed from doneTasks and totalTasks.
 */
data class ProjectDetailMetaDto(
    val id: Int = 0,
    val code: String = "",
    val name: String = "",
    val description: String = "",
    @SerializedName("project_type_label") val projectTypeLabel: String = "",
    @SerializedName("academic_cohort")    val academicCohort: String = "",
    val status: String = "",
    @SerializedName("progress_percent")   val progressPercent: Int = 0,
    @SerializedName("total_tasks")        val totalTasks: Int = 0,
    @SerializedName("done_tasks")         val doneTasks: Int = 0,
    @SerializedName("start_date")         val startDate: String = "",
    @SerializedName("end_date")           val endDate: String = "",
    @SerializedName("supervisor_name")    val supervisorName: String = "",
    @SerializedName("parent_rp_code")     val parentRpCode: String = "",
    @SerializedName("chat_conversation_id") val chatConversationId: Int? = null
)
