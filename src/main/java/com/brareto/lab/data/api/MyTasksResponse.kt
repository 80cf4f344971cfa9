/*
 * Wraps the task-list reply; when no summary is sent, it holds zero counts.
 */
package com.brareto.lab.data.api

data class MyTasksResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val summary: MyTasksSummaryDto = MyTasksSummaryDto(),
    val tasks: List<MyTaskItemDto> = emptyList()
)
