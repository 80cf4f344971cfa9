/*
 * Request body for a reminder about one experiment, carrying the message and an optional
 * recipientId that defaults to null.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class SendReminderRequest(
    @SerializedName("experiment_id")
    val experimentId: Int,
    val message:      String,
    @SerializedName("recipient_id")
    val recipientId:  Int? = null,
)
