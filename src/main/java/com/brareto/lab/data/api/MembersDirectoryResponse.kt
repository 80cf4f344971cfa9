/*
 * Holds a member directory reply: success flag, optional error, reported total and the member
 * list.
 */
package com.brareto.lab.data.api

data class MembersDirectoryResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val total: Int = 0,
    val members: List<DirectoryMemberDto> = emptyList()
)
