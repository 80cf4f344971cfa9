/*
 * Models the experiment list reply with its status, scope, summary and items.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/**
 * Missing keys fall back to scope "mine" and no experiments.
 */
data class ElnListResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val scope: String = "mine",
    @SerializedName("can_supervise_all") val canSuperviseAll: Boolean = false,
    val summary: ElnSummaryDto = ElnSummaryDto(),
    val experiments: List<ElnExperimentItemDto> = emptyList(),
)
