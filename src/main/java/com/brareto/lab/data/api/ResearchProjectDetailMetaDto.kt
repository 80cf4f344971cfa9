package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/** 与后端 `research_project` 对象一致（含进度与负责人） */
data class ResearchProjectDetailMetaDto(
    val id: Int = 0,
    val code: String = "",
    val title: String = "",
    val description: String = "",
    @SerializedName("level_label") val levelLabel: String = "",
    val status: String = "",
    @SerializedName("status_label") val statusLabel: String = "",
    @SerializedName("progress_percent") val progressPercent: Int = 0,
    @SerializedName("leader_name") val leaderName: String = "",
    @SerializedName("start_date") val startDate: String = "",
    @SerializedName("end_date") val endDate: String = "",
    @SerializedName("budget_display") val budgetDisplay: String = "",
)
