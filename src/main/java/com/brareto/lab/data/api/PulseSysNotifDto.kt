/*
 * Gson decodes one system notification, mapping created_at onto createdAt.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class PulseSysNotifDto(
    val id: Int = 0,
    val message: String = "",
    val link: String = "",
    @SerializedName("created_at") val createdAt: String = ""
)
