/*
 * Notes list reply with an ok flag, optional error text, and notes defaulting to empty.
 */
package com.brareto.lab.data.api

data class NotesListResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val notes: List<NoteItemDto> = emptyList()
)
