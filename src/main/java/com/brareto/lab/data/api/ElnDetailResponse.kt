package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

// ---------------------------------------------------------------------------
// GET api/v1/eln/experiments/{id}/ response
// ---------------------------------------------------------------------------

data class ElnDetailResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val experiment: ElnExperimentMetaDto = ElnExperimentMetaDto(),
    val treatments: List<TreatmentDto> = emptyList(),
    @SerializedName("main_parameters")
    val mainParameters: List<ParameterDto> = emptyList(),
    @SerializedName("baseline_parameters")
    val baselineParameters: List<ParameterDto> = emptyList(),
    val sessions: List<ElnSessionDto> = emptyList(),
)
