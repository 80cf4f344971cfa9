/*
 * Describes one media entry; type defaults to IMAGE, strings to empty, and durationSeconds stays
 * null when absent.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class MediaItemDto(
    val id: Int = 0,
    val type: String = "IMAGE",
    val url: String = "",
    val caption: String = "",
    val treatment: String = "",
    @SerializedName("duration_seconds") val durationSeconds: Int? = null
)
