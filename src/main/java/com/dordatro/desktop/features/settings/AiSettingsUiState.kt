package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.local.LocalGenerationStats
import com.dordatro.desktop.core.ai.local.LocalModelState

/**
 * This is immutable screen state, so it changes through copy(). Every derived property below is
 * recomputed from these fields on each read.
 */
data class AiSettingsUiState(
    val baseUrl: String = "",
    val modelId: String = "",
    val baseUrlPlaceholder: String = "https://openrouter.ai/api/v1",
    val modelPlaceholder: String = "anthropic/claude-sonnet-4.5",
    val apiKeyInput: String = "",
    val keyIsSet: Boolean = false,
    val secretStoreUnavailable: Boolean = false,
    val inProgress: Boolean = false,
    val savedNotice: Boolean = false,
    val error: AiSettingsUiError? = null,
    val dordatroAvailable: Boolean = false,
    val route: AiRoute? = null,
    val effectiveRoute: AiRoute? = null,
    val routeResolved: Boolean = false,
    val teamWorkspace: Boolean = false,
    val registered: Boolean = false,
    val dordatroAgentTools: DordatroAgentToolsUi? = null,
    val usage: UsageMeterUi? = null,
    val activation: ActivationUi = ActivationUi(),
    val upstreamLabel: String? = null,
    // PII protection defaults on; the other answer options default off.
    val cloudPiiProtection: Boolean = true,
    val doubleCheckAnswers: Boolean = false,
    val showInlineCitations: Boolean = false,
    val routeAccess: RouteAccessUi? = null,
    val ownKeyAgentStatus: OwnKeyAgentStatus? = null,
    val connectionTestInProgress: Boolean = false,
    val providers: List<OwnKeyProviderUi> = emptyList(),
    val selectedProviderId: String = "custom",
    val providerUnavailable: Boolean = false,
    val keyPrefixWarning: Boolean = false,
    val keyValidation: KeyValidationUi = KeyValidationUi.Idle,
    val models: List<OwnKeyModelUi> = emptyList(),
    val modelsLoading: Boolean = false,
    val noChatModels: Boolean = false,
    val modelFilter: String = "",
    val modelName: String? = null,
    val modelMissing: Boolean = false,
    val customSheetOpen: Boolean = false,
    // The connected-account list.
    val accounts: List<OwnKeyAccountUi> = emptyList(),
    val selectedRemovable: Boolean = false,
    val connectable: List<OwnKeyProviderUi> = emptyList(),
    val localSupported: Boolean = false,
    val local: LocalModelState = LocalModelState.Off,
    val localStats: LocalGenerationStats? = null,
    val localConfirm: LocalDownloadConfirmUi? = null,
    // The local-model choices and the active one.
    val localModels: List<LocalModelChoiceUi> = emptyList(),
    val localModelId: String? = null,
    val localPending: PendingModelChoice? = null,
) {
    // This is null whenever no entry in providers carries selectedProviderId, including the
    // default "custom" while providers is still empty.
    val selectedProvider: OwnKeyProviderUi?
        get() = providers.firstOrNull { it.id == selectedProviderId }

    /** The route that answers a message. Team workspaces use Dordatro AI for
     *  every non-local route; otherwise the chosen route, or the effective
     *  one when none is chosen. */
    val answeringRoute: AiRoute?
        get() = if (teamWorkspace && route != AiRoute.LOCAL) AiRoute.DORDATRO_AI else route ?: effectiveRoute

    /** The route the transcript marks each reply with: the answering route,
     *  or else Dordatro AI once routing has resolved for a personal workspace
     *  where it is available. Otherwise replies stay unmarked. */
    val markedRoute: AiRoute?
        get() = answeringRoute ?: if (dordatroAvailable && routeResolved && !teamWorkspace) AiRoute.DORDATRO_AI else null

    // Models can be listed for a non-custom, available provider with a saved key.
    val canListModels: Boolean get() = !customSelected && !providerUnavailable && keyIsSet

    // This compares against the same "custom" literal used as the default selectedProviderId, so
    // both must change together. canListModels depends on it.
    val customSelected: Boolean get() = selectedProviderId == "custom"

    /** The model list narrowed by the search box: case-insensitive on
     *  id or display name. A blank filter passes every model through. */
    val filteredModels: List<OwnKeyModelUi>
        get() {
            // Trimming first means a filter of only spaces counts as blank. Both sides are
            // lowercased with the locale-invariant lowercase(), so "  Mini " becomes "mini" and
            // matches an id like "x-mini-2" or a name like "Fast MINI".
            val q = modelFilter.trim().lowercase()
            // A blank filter returns the models list itself rather than a filtered copy.
            return if (q.isEmpty()) models
            else models.filter { it.id.lowercase().contains(q) || it.name.lowercase().contains(q) }
        }

    /** A friendly name for a local model id — the chooser's name when the
     *  local-model list includes it, the raw id otherwise. */
    fun modelName(id: String): String =
        localModels.firstOrNull { it.id == id }?.displayName ?: id
}
