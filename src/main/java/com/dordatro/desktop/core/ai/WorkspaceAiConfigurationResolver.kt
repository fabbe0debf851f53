package com.dordatro.desktop.core.ai

import com.dordatro.desktop.core.ai.local.LocalModelId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.workspace.WorkspaceType
import com.dordatro.desktop.core.settings.SettingsStore

/**
 * Resolves the AI route for a workspace from the workspace type plus [AiRoute] and
 * the local-readiness gate. Auto order for Personal: hosted broker (if registered
 * and the server is configured) → a BYO key (if it has one) → unavailable with a
 * reason; a Team workspace always routes through Dordatro AI. Explicit Dordatro AI /
 * Own key / Local choices report their own unavailability rather than falling back
 * to another route.
 */
class WorkspaceAiConfigurationResolver(
    private val settingsStore: SettingsStore,
    private val providerSettings: AIProviderSettings,
    private val workspaceType: suspend (WorkspaceId) -> WorkspaceType?,
    private val registration: PersonalRegistrationReader,
    /** Whether the server is configured. */
    private val serverConfigured: suspend () -> Boolean,
    /**
     * The local model to route to, or null if no local model is ready yet.
     * Defaults to null.
     */
    private val localReady: suspend () -> LocalModelId? = { null },
    /**
     * Whether there is an active hosted-AI sign-in. Defaults to true (permissive).
     */
    private val accountSignedIn: suspend () -> Boolean = { true },
) {
    // Order matters: the Local route is checked before the workspace type, Team before the other
    // routes, and the sign-in gate only after a route is chosen.
    suspend fun resolve(workspaceId: WorkspaceId): WorkspaceAiConfiguration {
        val settings = settingsStore.get()
        val route = AiRoute.fromStorage(settings.aiRoute)
        // A null workspace type counts as non-Team, so that workspace follows the Personal routing
        // and the sign-in check.
        val isTeam = workspaceType(workspaceId) == WorkspaceType.TEAM
        val resolved = when {
            // Local wins over the workspace type while it is the selected route.
            route == AiRoute.LOCAL -> resolveLocal()
            // Team is forced to hosted AI regardless of the Personal route.
            isTeam -> WorkspaceAiConfiguration.DordatroAi
            // An explicit choice reports its own reason and never falls back to an own key.
            route == AiRoute.DORDATRO_AI -> resolveDordatroAi(workspaceId)
            route == AiRoute.OWN_KEY -> resolveOwnKey()
            else -> resolveAuto(workspaceId)
        }
        // A non-Team workspace that would answer still requires an active sign-in;
        // a Team workspace skips this check.
        val wouldAnswer = resolved is WorkspaceAiConfiguration.DordatroAi ||
            resolved is WorkspaceAiConfiguration.OwnKey ||
            resolved is WorkspaceAiConfiguration.Local
        // Unavailable results skip this gate, so a configuration reason outranks NOT_SIGNED_IN.
        // accountSignedIn is only called for a non-Team workspace whose route would answer.
        return if (!isTeam && wouldAnswer && !accountSignedIn()) {
            WorkspaceAiConfiguration.Unavailable(
                WorkspaceAiConfiguration.Reason.NOT_SIGNED_IN,
            )
        } else {
            resolved
        }
    }

    /** Local is the one route that never consults the broker or a BYO key at all. */
    private suspend fun resolveLocal(): WorkspaceAiConfiguration =
        localReady()
            ?.let { WorkspaceAiConfiguration.Local(it) }
            ?: WorkspaceAiConfiguration.Unavailable(WorkspaceAiConfiguration.Reason.LOCAL_NOT_READY)

    private suspend fun resolveDordatroAi(workspaceId: WorkspaceId): WorkspaceAiConfiguration =
        when {
            // The server is checked before registration, so when both are missing the reported
            // reason is SERVER_NOT_CONFIGURED.
            !serverConfigured() -> WorkspaceAiConfiguration.Unavailable(
                WorkspaceAiConfiguration.Reason.SERVER_NOT_CONFIGURED
            )
            !registration.isRegistered(workspaceId) -> WorkspaceAiConfiguration.Unavailable(
                WorkspaceAiConfiguration.Reason.DEVICE_NOT_REGISTERED
            )
            else -> WorkspaceAiConfiguration.DordatroAi
        }

    private suspend fun resolveOwnKey(): WorkspaceAiConfiguration =
        when (val state = providerSettings.configurationState()) {
            is ProviderConfigurationState.Configured ->
                WorkspaceAiConfiguration.OwnKey(
                    baseUrl = state.baseUrl,
                    modelId = state.modelId,
                    providerName = state.providerName,
                    modelName = state.modelName,
                )
            is ProviderConfigurationState.NotConfigured ->
                WorkspaceAiConfiguration.Unavailable(
                    when (state.reason) {
                        // This when has no else, so a new provider reason will not compile until
                        // it is mapped here.
                        ProviderConfigurationState.Reason.API_KEY_MISSING ->
                            WorkspaceAiConfiguration.Reason.KEY_MISSING
                        ProviderConfigurationState.Reason.SECRET_STORE_UNAVAILABLE ->
                            WorkspaceAiConfiguration.Reason.SECRET_STORE_UNAVAILABLE
                        ProviderConfigurationState.Reason.PROVIDER_UNAVAILABLE ->
                            WorkspaceAiConfiguration.Reason.PROVIDER_UNAVAILABLE
                        ProviderConfigurationState.Reason.MODEL_NOT_CHOSEN ->
                            WorkspaceAiConfiguration.Reason.MODEL_NOT_CHOSEN
                    }
                )
        }

    // Unlike the explicit Dordatro AI route, Auto checks registration before the server. A missing
    // registration or an unconfigured server both fall through to the own key, not to Unavailable.
    private suspend fun resolveAuto(workspaceId: WorkspaceId): WorkspaceAiConfiguration {
        // (Local is never reached here — `resolve()` handles the local route first.)
        if (registration.isRegistered(workspaceId)) {
            if (serverConfigured()) {
                return WorkspaceAiConfiguration.DordatroAi
            }
            // Otherwise fall back to a configured own key.
        }
        return when (val own = resolveOwnKey()) {
            is WorkspaceAiConfiguration.OwnKey -> own
            // No key either: report "no route", but let a secret-store failure
            // through untouched.
            is WorkspaceAiConfiguration.Unavailable ->
                when (own.reason) {
                    // Only a secret-store failure keeps its own reason. A missing key, an unchosen
                    // model or an unavailable provider all collapse to NO_ROUTE.
                    WorkspaceAiConfiguration.Reason.SECRET_STORE_UNAVAILABLE -> own
                    else -> WorkspaceAiConfiguration.Unavailable(WorkspaceAiConfiguration.Reason.NO_ROUTE)
                }
            // Unreachable — resolveOwnKey only ever produces OwnKey or Unavailable.
            is WorkspaceAiConfiguration.DordatroAi,
            is WorkspaceAiConfiguration.Local ->
                own
        }
    }
}
