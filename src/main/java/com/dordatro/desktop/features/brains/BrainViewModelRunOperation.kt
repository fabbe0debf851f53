/*
 * Runs a brain operation and clears the progress flag; success also closes the dialog, while a
 * BrainException records a UI error instead.
 */
package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.domain.brain.BrainException

import kotlinx.coroutines.flow.update

internal suspend fun BrainViewModel.runOperationBody(block: suspend () -> Unit) {
    try {
        block(); local.update { it.copy(inProgress = false, dialog = null) }
    } catch (e: BrainException) {
        local.update { it.copy(inProgress = false, error = e.error.toUiError()) }
    }
}
