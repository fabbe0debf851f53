/*
 * Sends ProviderStateRefreshRequested to the Ask view model each time it is invoked, as a suspend
 * operator called with a coroutine scope.
 */
package com.dordatro.desktop

import com.dordatro.desktop.features.ask.AskAction
import com.dordatro.desktop.features.ask.AskViewModel
import kotlinx.coroutines.CoroutineScope

internal class DestinationContentRefreshProviders(
    private val askViewModel: AskViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        askViewModel.onAction(AskAction.ProviderStateRefreshRequested)
    }
}
