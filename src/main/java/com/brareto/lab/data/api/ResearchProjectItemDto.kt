/*
 * Holds one research project row as Gson reads it from JSON, with SerializedName mapping the
 * snake_case keys onto camelCase properties.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin gives the class a no-argument constructor, and a key
 * missing from the JSON keeps its empty text or zero. Nothing here checks that deliverablesDone
 * stays within deliverablesTotal.
 */
data class ResearchProjectItemDto(
    val id:                 Int    = 0,
    val code:               String = "",
    val title:              String = "",
    @SerializedName("level_label")
    val levelLabel:         String = "",
    val status:             String = "",
    @SerializedName("status_label")
    val statusLabel:        String = "",
    @SerializedName("progress_percent")
    val progressPercent:    Int    = 0,
    @SerializedName("leader_name")
    val leaderName:         String = "",
    @SerializedName("start_date")
    val startDate:          String = "",
    @SerializedName("end_date")
    val endDate:            String = "",
    @SerializedName("deliverables_total")
    val deliverablesTotal:  Int    = 0,
    @SerializedName("deliverables_done")
    val deliverablesDone:   Int    = 0,
    @SerializedName("sub_projects_count")
    val subProjectsCount:   Int    = 0,
    @SerializedName("experiments_count")
    val experimentsCount:   Int    = 0,
    @SerializedName("budget_display")
    val budgetDisplay:      String = "",
)
