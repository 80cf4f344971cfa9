/*
 * Carries a reply's success flag and optional error and message texts.
 */
package com.brareto.lab.data.api

data class GenericApiResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val message: String? = null
)
