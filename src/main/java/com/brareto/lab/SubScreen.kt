/*
 * Defines the overlay destinations. Screens with no arguments are objects, and the others are data
 * classes carrying the id to open. Data classes compare by value, so two routes with the same id
 * are equal.
 */
package com.brareto.lab

import com.brareto.lab.data.api.ElnQuickSaveRequest
import com.brareto.lab.data.api.ElnSessionDto

/**
 * Sub-screen routing model for the shell: an overlay slot shown on top of the
 * bottom-nav tabs. [None] means no sub-screen is open.
 */
internal sealed interface SubScreen {
    data object None : SubScreen
    data object ResearchProjects : SubScreen
    /**
     * This route and ProjectDetail are separate, and each carries its own kind of id.
     */
    data class ResearchProjectDetail(val researchProjectId: Int) : SubScreen
    data class ElnDetail(val experimentId: Int) : SubScreen
    /**
     * Quick entry for an ELN session of [experimentId]. [editingSession] and [draft]
     * are optional and default to null.
     */
    data class ElnQuickEntry(
        val experimentId: Int,
        val editingSession: ElnSessionDto? = null,
        val draft: ElnQuickSaveRequest? = null,
    ) : SubScreen
    data object Facilities : SubScreen
    data object MembersDirectory : SubScreen
    data object Notes : SubScreen
    data object FinanceSummary : SubScreen
    data class ProjectDetail(val projectId: Int) : SubScreen
    data object AcademicOutputs : SubScreen
}
