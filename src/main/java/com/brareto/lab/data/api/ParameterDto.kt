/*
 * Describes one measured parameter; JSON param_type maps to paramType, defaulting to NUMERIC.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class ParameterDto(
    val id: Int = 0,
    val name: String = "",
    val unit: String = "",
    @SerializedName("param_type") val paramType: String = "NUMERIC"
)
