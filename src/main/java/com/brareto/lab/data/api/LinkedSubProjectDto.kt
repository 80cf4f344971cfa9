/*
 * Holds id, code, name and status of one linked record.
 */
package com.brareto.lab.data.api

data class LinkedSubProjectDto(
    val id: Int = 0,
    val code: String = "",
    val name: String = "",
    val status: String = ""
)
