/*
 * Gson-mapped reply giving a success flag, an error text, and a conversation id with title.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class StartDmResponse(
    val ok: Boolean = false,
    val error: String? = null,
    @SerializedName("conversation_id") val conversationId: Int = 0,
    val title: String = "",
)
