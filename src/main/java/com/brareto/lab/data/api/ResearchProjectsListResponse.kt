/*
 * Wraps the list reply: an ok flag with an optional error, the scope, a summary of counts and the
 * project rows.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/**
 * Absent keys fall back to ok false, scope "mine", a zeroed summary and an empty list.
 */
data class ResearchProjectsListResponse(
    val ok:               Boolean = false,
    val error:            String? = null,
    val scope:            String  = "mine",
    @SerializedName("can_supervise_all")
    val canSuperviseAll:  Boolean = false,
    val summary:          ResearchProjectsSummaryDto = ResearchProjectsSummaryDto(),
    @SerializedName("research_projects")
    val researchProjects: List<ResearchProjectItemDto> = emptyList(),
)
