/*
 * Quick-save reply: ok flag, optional error or message, session id and saved count.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class ElnQuickSaveResponse(
    val ok: Boolean = false,
    val error: String? = null,
    @SerializedName("session_id") val sessionId: Int? = null,
    @SerializedName("saved_count") val savedCount: Int = 0,
    val message: String? = null,
)
