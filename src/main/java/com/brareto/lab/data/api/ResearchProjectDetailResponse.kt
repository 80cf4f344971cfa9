package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/** 服务器返回的研究项目详情 */
data class ResearchProjectDetailResponse(
    val ok: Boolean = false,
    val error: String? = null,
    @SerializedName("research_project") val researchProject: ResearchProjectDetailMetaDto = ResearchProjectDetailMetaDto(),
    val deliverables: List<ResearchDeliverableDto> = emptyList(),
    @SerializedName("sub_projects") val subProjects: List<LinkedSubProjectDto> = emptyList(),
    /** 项目成员列表 */
    val members: List<ProjectMemberDto> = emptyList(),
)
