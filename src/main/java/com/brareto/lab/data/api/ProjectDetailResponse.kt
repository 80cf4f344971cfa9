/*
 * Wraps a project detail reply: an ok flag, optional error, project metadata, and task, member and
 * experiment lists.
 */
package com.brareto.lab.data.api

data class ProjectDetailResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val project: ProjectDetailMetaDto = ProjectDetailMetaDto(),
    val tasks: List<TaskItemDto> = emptyList(),
    val members: List<ProjectMemberDto> = emptyList(),
    val experiments: List<LinkedExpDto> = emptyList()
)
