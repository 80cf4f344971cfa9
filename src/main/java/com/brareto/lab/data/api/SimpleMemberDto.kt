/*
 * Holds a member as just an id and a name, which default to zero and empty text.
 */
package com.brareto.lab.data.api

data class SimpleMemberDto(
    val id:   Int    = 0,
    val name: String = "",
)
