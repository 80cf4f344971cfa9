/*
 * Holds one project member's id, name and role decoded from JSON.
 */
package com.brareto.lab.data.api

data class ProjectMemberDto(
    val id: Int = 0,
    val name: String = "",
    val role: String = "",
)
