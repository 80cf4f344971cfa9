/*
 * Holds one note read from JSON; every field has a default, and snake_case keys map through
 * @SerializedName.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class NoteItemDto(
    val id: Int = 0,
    val title: String = "",
    val content: String = "",
    @SerializedName("is_pinned") val isPinned: Boolean = false,
    @SerializedName("updated_at") val updatedAt: String = ""
)
