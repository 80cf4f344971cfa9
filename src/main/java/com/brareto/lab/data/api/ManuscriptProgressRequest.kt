/*
 * Body sending a manuscript's new progress and stage; neither field has a default.
 */
package com.brareto.lab.data.api

data class ManuscriptProgressRequest(
    val progress: Int,
    val stage: String
)
