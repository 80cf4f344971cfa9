/*
 * Request body for StartDm, carrying the user id under the user_id key.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class StartDmRequest(
    @SerializedName("user_id")
    val userId: Int,
)
