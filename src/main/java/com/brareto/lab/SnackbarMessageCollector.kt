/*
 * Shows each string emitted by a collected flow as a short snackbar.
 */
package com.brareto.lab

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects snackbar messages and shows each one as a short snackbar on [snackbarHostState].
 */
internal class SnackbarMessageCollector(
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<String> {
    /**
     * showSnackbar suspends until the snackbar goes away, so messages are shown one after another.
     */
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value, duration = SnackbarDuration.Short)
    }
}
