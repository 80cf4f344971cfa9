/*
 * Holds one organisation's numeric id and name from the API.
 */
package com.brareto.lab.data.api

data class OrgDto(
    val id: Int = 0,
    val name: String = ""
)
