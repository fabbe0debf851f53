package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration
import com.dordatro.desktop.core.ai.local.ModelRecommendation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal class AiSettingsViewModel internal constructor(
    private val dordatro: DordatroAiSettingsPorts? = null,
    private val localAi: LocalAiSettingsPorts? = null,
    private val state: MutableStateFlow<AiSettingsUiState>,
) {

    private fun refreshModelChoices(recommendation: ModelRecommendation?) {
        val ports = localAi ?: return
        // Only a Recommended result marks a model, so any other outcome leaves no model marked as
        // recommended.
        val recommendedId = (recommendation as? ModelRecommendation.Recommended)?.model?.id
        // With no recommendation there is no memory figure, and every model then counts as
        // fitting.
        val memory = recommendation?.memory

        val choices = ports.models.map { entry ->
            LocalModelChoiceUi(
                id = entry.id,
                displayName = entry.displayName,
                summary = entry.summary,
                sizeBytes = entry.sizeBytes,
                isRecommended = entry.id == recommendedId,
                fitsMemory = memory == null || ports.fits(entry, memory),
            )
        }
        state.update { it.copy(localModelChoices = choices) }
    }

    private suspend fun loadDordatro(refreshUsage: Boolean) {
        // Without Dordatro ports, route access is still refreshed and the Dordatro fields stay
        // unchanged.
        val ports = dordatro ?: run {
            refreshRouteAccess()
            return
        }
        // Each lookup falls back to a neutral value when it fails.
        val signedIn = runCatching { ports.isRegistered() }.getOrDefault(false)
        val resolved = runCatching { ports.resolver.resolve(ports.workspaceId) }.getOrNull()
        val team = runCatching { ports.isTeam() }.getOrDefault(false)
        state.update {
            it.copy(
                dordatroRoute = resolved?.route,
                dordatroLoaded = true,
                dordatroTeam = team,
                dordatroSignedIn = signedIn,
            )
        }
        refreshRouteAccess()
        // A failed resolve gives null and lands here too, so agent tools and usage are cleared
        // rather than left over from an earlier route.
        if (resolved !is WorkspaceAiConfiguration.DordatroAi) {
            state.update {
                it.copy(
                    dordatroAgentTools = null,
                    dordatroUsage = null,
                )
            }
            return
        }

        val catalog = runCatching { ports.catalog() }.getOrNull()
        state.update {
            it.copy(
                dordatroAgentTools = agentToolsStatus(catalog),
            )
        }
        // Without a refresh, the stored usage snapshot is shown, still marked as not stale.
        if (refreshUsage) refreshUsage() else showUsage(ports.usage.snapshot(ports.workspaceId), stale = false)
    }

}
