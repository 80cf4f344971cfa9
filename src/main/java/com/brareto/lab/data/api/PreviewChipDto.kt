/*
 * Holds a preview chip's label, parameter and value strings, all defaulting empty.
 */
package com.brareto.lab.data.api

data class PreviewChipDto(
    val label: String = "",
    val param: String = "",
    val value: String = ""
)
