/*
 * User intents the drill screen sends to whoever owns its state.
 */
package com.dordatro.desktop.review

sealed interface TeamBrainRecoveryDrillAction {
    data class BrainIdChanged(val value: String) : TeamBrainRecoveryDrillAction
    data object CompletePendingTask : TeamBrainRecoveryDrillAction
}
