/*
 * Body for marking notifications read; notificationId serializes under the notification_id key.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class MarkReadRequest(
    @SerializedName("notification_id") val notificationId: Int? = null
)
