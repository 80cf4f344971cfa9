/*
 * Holds the id, code and title of one linked record.
 */
package com.brareto.lab.data.api

data class LinkedExpDto(
    val id: Int = 0,
    val code: String = "",
    val title: String = ""
)
