/*
 * Request body for logging facility usage; quantity is sent as text, not a number.
 */
package com.brareto.lab.data.api

data class FacilityLogUsageRequest(
    val quantity: String,
    val purpose: String,
    val notes: String = ""
)
