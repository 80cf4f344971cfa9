/*
 * Holds an upload reply: success flag, optional error or message, and uploaded media items.
 */
package com.brareto.lab.data.api

data class MediaUploadResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val uploaded: List<MediaItemDto> = emptyList()
)
