/*
 * Runnable handler that, each time it is invoked, stores its one deliverable into the shared
 * nullable state it was given.
 */
package com.brareto.lab.ui.manage

import androidx.compose.runtime.MutableState
import com.brareto.lab.data.api.ResearchDeliverableDto

// Opens the editor for the given deliverable.
internal class OpenDeliverableEditor(
    private val dto: ResearchDeliverableDto,
    private val state: MutableState<ResearchDeliverableDto?>,
) : () -> Unit {
    override fun invoke() {
        state.value = dto
    }
}
