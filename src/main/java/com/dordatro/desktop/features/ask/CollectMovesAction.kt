/*
 * Reacts to each move signal by resetting device standing.
 */
package com.dordatro.desktop.features.ask

import kotlinx.coroutines.flow.Flow

internal class CollectMovesAction(
    private val moves: Flow<Unit>,
    private val viewModel: AskViewModel,
) {
    suspend fun run() {
        moves.collect {
            // Each move clears the device-standing summary.
            viewModel.deviceStandingState.value = null

            val trialState = viewModel.localFor(viewModel.activeWorkspaceId).trialGate
            // Only DeviceHasNoPlace on the active workspace triggers the trial start; other gate
            // states just clear standing.
            if (trialState == TrialGateUi.DeviceHasNoPlace) {
                viewModel.startTrialAndSend()
            }
        }
    }
}
