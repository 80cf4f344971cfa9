/*
 * Maps one manuscript entry, renaming snake_case JSON keys onto camelCase properties through
 * SerializedName.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a missing key yields an empty string, zero, false or DRAFT.
 */
data class ManuscriptItemDto(
    val id: Int = 0,
    val title: String = "",
    val stage: String = "DRAFT",
    @SerializedName("stage_label") val stageLabel: String = "",
    @SerializedName("progress_percent") val progressPercent: Int = 0,
    @SerializedName("target_journal") val targetJournal: String = "",
    @SerializedName("journal_rank") val journalRank: String = "",
    @SerializedName("lead_author") val leadAuthor: String = "",
    val deadline: String = "",
    @SerializedName("can_edit") val canEdit: Boolean = false
)
