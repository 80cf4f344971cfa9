/*
 * Carries one experiment's metadata from JSON, mapping snake_case keys to properties via
 * SerializedName.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so absent keys keep them, such as logFrequencyDays 1 and
 * minCompletionPct 80.
 */
data class ElnExperimentMetaDto(
    val id: Int = 0,
    val code: String = "",
    val title: String = "",
    val location: String = "",
    @SerializedName("design_type") val designType: String = "",
    val status: String = "",
    @SerializedName("log_frequency_days") val logFrequencyDays: Int = 1,
    @SerializedName("min_completion_pct") val minCompletionPct: Int = 80,
    @SerializedName("today_iso") val todayIso: String = "",
    @SerializedName("suggested_next_name") val suggestedNextName: String = "",
    @SerializedName("can_remind") val canRemind: Boolean = false,
)
