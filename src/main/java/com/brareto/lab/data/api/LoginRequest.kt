/*
 * Login body serialized by Gson; deviceName and appVersion default to fixed values when omitted.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val email: String,
    val password: String,
    @SerializedName("device_name") val deviceName: String = "Android",
    @SerializedName("app_version") val appVersion: String = "2.0.0"
)
