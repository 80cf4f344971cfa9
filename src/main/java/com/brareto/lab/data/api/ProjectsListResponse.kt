/*
 * Wraps the projects list reply: ok flag, optional error, scope, summary counts and project rows.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/**
 * An absent projects key decodes as an empty list.
 */
data class ProjectsListResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val scope: String = "mine",
    @SerializedName("can_supervise_all") val canSuperviseAll: Boolean = false,
    val summary: ProjectsSummaryDto = ProjectsSummaryDto(),
    val projects: List<ProjectItemDto> = emptyList(),
)
