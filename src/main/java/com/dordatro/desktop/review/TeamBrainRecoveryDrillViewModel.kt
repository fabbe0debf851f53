/*
 * Drives a small form that takes a Brain ID and runs the injected completePendingTask for it on
 * the supplied scope. onAction either stores the edited ID, clearing any old status and error, or
 * launches complete(). complete() marks the state busy, parses the stored text, calls the task,
 * then records either a success status or the exception's message. busy is cleared in finally, so
 * it drops back even when parsing or the task throws.
 */
package com.dordatro.desktop.review

import com.dordatro.desktop.core.domain.ids.BrainId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TeamBrainRecoveryDrillViewModel(
    private val scope: CoroutineScope,
    private val completePendingTask: suspend (BrainId) -> Unit,
) {
    private val mutableState = MutableStateFlow(TeamBrainRecoveryDrillUiState())
    val state: StateFlow<TeamBrainRecoveryDrillUiState> = mutableState

    fun onAction(action: TeamBrainRecoveryDrillAction) {
        when (action) {
            is TeamBrainRecoveryDrillAction.BrainIdChanged ->
                mutableState.update { it.copy(brainId = action.value, error = null, status = null) }
            TeamBrainRecoveryDrillAction.CompletePendingTask ->
                scope.launch { complete() }
        }
    }

    private suspend fun complete() {
        mutableState.update { it.copy(busy = true, error = null, status = null) }
        try {
            val brainId = parseBrainId()
            completePendingTask(brainId)
            mutableState.update {
                it.copy(status = "The exact pending Brain key task was committed and its key installed in the encrypted workspace key store.")
            }
        } catch (failure: Exception) {
            mutableState.update {
                it.copy(error = failure.message ?: "Sync request failed. Try again.")
            }
        } finally {
            mutableState.update { it.copy(busy = false) }
        }
    }

    // Normalizes the entered ID through UUID parsing; invalid input becomes a user-facing error.
    private fun parseBrainId(): BrainId =
        try {
            // Trimming and then round-tripping through UUID gives one canonical lowercase,
            // hyphenated form, so differently cased or padded input maps to the same BrainId.
            BrainId(UUID.fromString(mutableState.value.brainId.trim()).toString())
        } catch (e: IllegalArgumentException) {
            // error() throws IllegalStateException, which complete() catches as an Exception, so
            // this text becomes the shown error.
            error("Enter a valid normal Brain ID.")
        }
}
