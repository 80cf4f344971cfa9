/*
 * Gson decodes one publication record here, and @SerializedName maps the snake_case journal keys.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

/**
 * Keys missing from the JSON keep the zero or empty defaults.
 */
data class PublicationItemDto(
    val id: Int = 0,
    val title: String = "",
    @SerializedName("journal_name") val journalName: String = "",
    @SerializedName("journal_rank") val journalRank: String = "",
    val indexing: String = "",
    val year: Int = 0,
    val doi: String = ""
)
