/*
 * Holds one notebook session record parsed from JSON by Gson, with SerializedName mapping
 * snake_case keys onto these properties. Every parameter has a default, so Kotlin emits a
 * no-argument constructor, and keys missing from the payload keep these defaults.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/**
 * The counts, completenessPct and isSufficient are stored as received, and nothing here derives
 * the percentage from filledCells and expectedCells.
 */
data class ElnSessionDto(
    val id: Int = 0,
    @SerializedName("record_date") val recordDate: String = "",
    @SerializedName("record_date_display") val recordDateDisplay: String = "",
    @SerializedName("session_name") val sessionName: String = "",
    @SerializedName("recorded_by") val recordedBy: String = "",
    val temperature: String = "",
    val humidity: String = "",
    val notes: String = "",
    @SerializedName("missing_data_reason") val missingDataReason: String = "",
    @SerializedName("is_locked") val isLocked: Boolean = false,
    @SerializedName("filled_cells") val filledCells: Int = 0,
    @SerializedName("expected_cells") val expectedCells: Int = 0,
    @SerializedName("completeness_pct") val completenessPct: Int = 0,
    @SerializedName("is_sufficient") val isSufficient: Boolean = false,
    @SerializedName("image_count") val imageCount: Int = 0,
    @SerializedName("video_count") val videoCount: Int = 0,
    @SerializedName("audio_count") val audioCount: Int = 0,
    val preview: List<PreviewChipDto> = emptyList(),
    val values: Map<String, String> = emptyMap(),
    @SerializedName("media_items") val mediaItems: List<MediaItemDto> = emptyList(),
)
