/*
 * Body for saving a note; title and content are required, while id may stay null.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class NoteSaveRequest(
    val id: Int? = null,
    val title: String,
    val content: String,
    @SerializedName("is_pinned") val isPinned: Boolean = false
)
