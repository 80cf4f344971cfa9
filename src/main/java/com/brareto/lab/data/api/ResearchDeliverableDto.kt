/*
 * Gson decodes one deliverable, mapping snake_case keys such as progress_percent and due_date.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class ResearchDeliverableDto(
    val id: Int = 0,
    val title: String = "",
    val description: String = "",
    val status: String = "TODO",
    @SerializedName("status_label") val statusLabel: String = "",
    @SerializedName("progress_percent") val progressPercent: Int = 0,
    @SerializedName("due_date") val dueDate: String = "",
    @SerializedName("assignee_name") val assigneeName: String = ""
)
