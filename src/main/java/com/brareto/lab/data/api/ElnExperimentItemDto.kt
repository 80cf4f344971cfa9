/*
 * Holds one experiment entry read from a JSON API response, with snake_case keys mapped to the
 * Kotlin properties through Gson's SerializedName annotations.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, which lets
 * Gson keep these defaults for keys missing from the response; daysSinceLastLog and
 * latestSessionId are nullable and stay null when absent, while logFrequencyDays falls back to 1.
 */
data class ElnExperimentItemDto(
    val id: Int = 0,
    val code: String = "",
    val title: String = "",
    val status: String = "",
    @SerializedName("status_label") val statusLabel: String = "",
    val location: String = "",
    @SerializedName("project_name") val projectName: String = "",
    @SerializedName("log_frequency_days") val logFrequencyDays: Int = 1,
    @SerializedName("days_since_last_log") val daysSinceLastLog: Int? = null,
    @SerializedName("is_overdue") val isOverdue: Boolean = false,
    @SerializedName("is_due_today") val isDueToday: Boolean = false,
    @SerializedName("avg_completeness") val avgCompleteness: Int = 0,
    @SerializedName("sessions_count") val sessionsCount: Int = 0,
    @SerializedName("treatments_count") val treatmentsCount: Int = 0,
    @SerializedName("parameters_count") val parametersCount: Int = 0,
    @SerializedName("latest_session_id") val latestSessionId: Int? = null,
    @SerializedName("latest_session_name") val latestSessionName: String = "",
    @SerializedName("latest_session_date") val latestSessionDate: String = "",
    @SerializedName("latest_preview") val latestPreview: List<String> = emptyList(),
    @SerializedName("can_remind") val canRemind: Boolean = false,
    @SerializedName("executing_members") val executingMembers: List<SimpleMemberDto> = emptyList()
)
