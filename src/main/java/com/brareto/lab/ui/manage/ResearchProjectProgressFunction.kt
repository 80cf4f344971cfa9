/*
 * The progress bar's value for one research project: its percent clamped to 0..100 and divided,
 * so 45 gives 0.45 and 130 gives 1.0, as the deliverable card computes its bar.
 */
package com.brareto.lab.ui.manage

import com.brareto.lab.data.api.ResearchProjectItemDto

internal class ResearchProjectProgressFunction(
    private val dto: ResearchProjectItemDto,
) : () -> Float {
    override fun invoke(): Float = dto.progressPercent.coerceIn(0, 100) / 100f
}
