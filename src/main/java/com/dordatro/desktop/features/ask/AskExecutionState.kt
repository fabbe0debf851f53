/*
 * Lists the phases of running an ask request as a closed set, so an exhaustive when must cover
 * every case.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.ids.ChatTurnId

sealed interface AskExecutionState {
    data object Idle : AskExecutionState

    data object Retrieving : AskExecutionState

    data object Generating : AskExecutionState

    data class Failed(
        val error: AskUiError,
        val retryTurnId: ChatTurnId?,
    ) : AskExecutionState

    /**
     * Unlike Failed, a cancelled state must always carry the turn to retry.
     */
    data class Cancelled(
        val retryTurnId: ChatTurnId,
    ) : AskExecutionState
}
