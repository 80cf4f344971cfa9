/*
 * Academic outputs reply: ok flag, optional error, the scope the server applied and the lists of
 * publications, manuscripts and IP records, each empty when its key is absent.
 */
package com.brareto.lab.data.api

import com.google.gson.annotations.SerializedName

data class AcademicOutputsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val scope: String = "mine",
    val publications: List<PublicationItemDto> = emptyList(),
    val manuscripts: List<ManuscriptItemDto> = emptyList(),
    @SerializedName("ip_items") val ipItems: List<IpItemDto> = emptyList()
)
