/*
 * Applies a route picked in AI settings: LOCAL goes to enableLocal, and any other route is
 * persisted, marked in progress and loaded.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.AiRoute
import kotlinx.coroutines.flow.update

internal class AiSettingsRouteChange(private val action: AiSettingsAction, private val viewModel: AiSettingsViewModel) {
  suspend operator fun invoke() {
    // Only RouteChanged is expected; any other action fails the cast.
    if ((action as AiSettingsAction.RouteChanged).route == AiRoute.LOCAL) {
        viewModel.enableLocal()
        return
    }
    // Leaving the LOCAL route: disable the local runtime before persisting the new route.
    if (viewModel.state.value.route == AiRoute.LOCAL) {
        viewModel.localAi?.disable()
    }
    viewModel.settingsStore.update { it.copy(aiRoute = action.route.name) }
    // Agent tools are cleared before the reload, and inProgress is set here; this method never
    // clears it itself.
    viewModel.state.update { it.copy(route = action.route, inProgress = true, dordatroAgentTools = null) }
    val isDordatroRoute = action.route == AiRoute.DORDATRO_AI
    viewModel.loadDordatro(isDordatroRoute)
  }
}
