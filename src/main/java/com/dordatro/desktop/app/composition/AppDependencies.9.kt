package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.AIProvider
import com.dordatro.desktop.core.ai.AIRequest
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.OpenAiChatCompletionsTransport
import com.dordatro.desktop.core.ai.RouteAwareAIProvider
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration
import com.dordatro.desktop.core.ai.dordatro.DordatroAiCredentials
import com.dordatro.desktop.core.ai.dordatro.DordatroAiProvider
import com.dordatro.desktop.core.ai.dordatro.PersonalDordatroPreparer
import com.dordatro.desktop.core.ai.eligibility.EligibilityGatedAIProvider
import com.dordatro.desktop.core.ai.eligibility.PersonalRoute
import com.dordatro.desktop.core.ai.team.RedactedRequest
import com.dordatro.desktop.core.ai.team.RedactionService
import com.dordatro.desktop.core.ai.team.TeamAiPolicyMode
import com.dordatro.desktop.core.ai.team.TeamWorkspaceAIProvider
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.help.KtorHelpSearchEndpoint
import com.dordatro.desktop.core.pii.PersonalEgressPolicy
import com.dordatro.desktop.core.pii.PiiRedactionService
import com.dordatro.desktop.core.product.HelpDocsSearch
import com.dordatro.desktop.core.settings.AppConfig
import com.dordatro.desktop.core.settings.SettingsStore
import kotlinx.coroutines.Dispatchers

class AppDependencies internal constructor(
    private val logger: Logger,
    val settingsStore: SettingsStore,
    val appConfig: AppConfig,
    /**
     * Device-wide database handle. The Team branches of [dordatroAiCredentials] and
     * [signedInBearer] apply only when it is set.
     */
    internal val globalHandle: GlobalDatabaseHandle? = null,
    /**
     * When set, [agentEdge] returns its non-null result instead of [productionAgentEdge].
     */
    private val agentEdgeOverride: ((WorkspaceId) -> AgentEdge)? = null,
    /**
     * When set, [helpDocsSearch] returns its result directly, skipping the enabled / bearer /
     * server-URL steps.
     */
    private val helpDocsOverride: ((WorkspaceId) -> HelpDocsSearch)? = null,
    /**
     * The Team sync components for each Team workspace, keyed by workspace id. Read by the Team
     * branches of the credential, bearer, help-docs and [workspaceAiProvider] lookups.
     */
    internal val teamSyncComponentsByWorkspace: Map<WorkspaceId, TeamSyncComponents> = emptyMap(),
) : AutoCloseable {

    /** Local LLM components, or null when not set. */
    private var localLlmComponents: LocalLlmComponents? = null

    /**
     * Resolve the [DordatroAiCredentials] for [workspaceId].
     *
     * For a `TEAM` workspace (when [globalHandle] is set) the credentials come from that
     * workspace's Team sync components. Otherwise the workspace must resolve to a
     * [WorkspaceAiConfiguration.DordatroAi] route and have personal device access. Returns null
     * when the Team components, the route or the device access is missing.
     */
    suspend fun dordatroAiCredentials(workspaceId: WorkspaceId): DordatroAiCredentials? {
        // Without globalHandle, a `TEAM` workspace is treated like a personal one and goes through
        // the route and device-access checks.
        if (globalHandle != null && workspaceKind(workspaceId) == "TEAM") {
            // A Team workspace without sync components returns null rather than falling through to
            // the personal credential path.
            val teamSync = teamSyncComponentsByWorkspace[workspaceId] ?: return null
            return TeamCredentials(teamSync)
        }
        // The route check comes first, so device access is only resolved for workspaces routed to
        // Dordatro AI.
        if (aiConfiguration.resolve(workspaceId) !is WorkspaceAiConfiguration.DordatroAi) return null
        val access = personalDeviceAccess(workspaceId) ?: return null
        return PersonalAccessCredentials(access)
    }

    /**
     * A bearer-token lookup for [workspaceId]: supplied by the Team sync components when
     * [workspaceId] is a `TEAM` workspace (and [globalHandle] is set), or by the personal device
     * access when an account is signed in. Null when no identity is available.
     */
    fun signedInBearer(workspaceId: WorkspaceId): (suspend () -> String?)? {
        if (globalHandle != null && workspaceKind(workspaceId) == "TEAM") {
            // As with credentials, a Team workspace without sync components gets no bearer and
            // never the personal one.
            val teamSync = teamSyncComponentsByWorkspace[workspaceId] ?: return null
            return TeamBearer(teamSync)
        }
        // A device access is resolved only once an account is signed in.
        if (personalAccount.signedInSubject() == null) return null
        val access = personalDeviceAccess(workspaceId) ?: return null
        return PersonalBearer(access)
    }

    /**
     * Help-docs search for [workspaceId].
     *
     * Returns [helpDocsOverride]'s result when it is set. Otherwise returns null when help docs
     * are disabled in the app config or no bearer lookup is available; the endpoint targets the
     * workspace's Team server URL when known, else the control plane.
     */
    private fun helpDocsSearch(workspaceId: WorkspaceId): HelpDocsSearch? {
        // The override wins even when help docs are disabled in the app config.
        helpDocsOverride?.let { return it(workspaceId) }
        if (!appConfig.helpDocs.enabled) return null
        val bearer = signedInBearer(workspaceId) ?: return null
        // The same URL is passed as the endpoint's controlPlaneUrl, so Team workspaces query their
        // own server.
        val serverUrl = teamSyncComponentsByWorkspace[workspaceId]?.serverUrl
            ?: controlPlaneUrl()
        val binder = managedRunBinder(serverUrl)
        return KtorHelpSearchEndpoint(
            httpClient = aiHttpClient(),
            controlPlaneUrl = serverUrl,
            bearerToken = bearer,
            handler = HelpDocsSearchHandler(binder),
            logger = logger,
        )
    }

    /**
     * The Dordatro AI [AIProvider] for a personal workspace: an [DordatroAiProvider] over the
     * OpenAI-compatible chat-completions transport, built on [aiHttpClient], against the
     * control plane's chat-completions URL, presenting the device access credentials and
     * running [PersonalDordatroPreparer]. Null when no device access is available.
     */
    private suspend fun personalDordatroAiProvider(workspaceId: WorkspaceId): AIProvider? {
        // One URL feeds both the device-access lookup and the chat-completions URL, so the
        // credentials match the server they are sent to.
        val serverUrl = controlPlaneUrl()
        val access = personalDeviceAccess(workspaceId, serverUrl) ?: return null
        return DordatroAiProvider(
            transport = OpenAiChatCompletionsTransport(aiHttpClient(), logger),
            chatCompletionsUrl = DordatroAiProvider.chatCompletionsUrl(serverUrl),
            credentials = PersonalDordatroAiCredentials(access),
            preparer = PersonalDordatroPreparer(),
            logger = logger,
        )
    }

    /**
     * The [AIProvider] bound to [workspaceId].
     *
     * A `TEAM` workspace goes through a [TeamWorkspaceAIProvider] with the workspace's gateway
     * provider, the stored AI route, the local provider when a local model is ready, and the
     * workspace's team AI policy mode (null when unset or unknown).
     *
     * Every other workspace gets a [RouteAwareAIProvider] over the eligibility-gated own-key
     * provider, the personal Dordatro AI provider, the personal egress policy, PII redaction and,
     * when local LLM components exist, the eligibility-gated local provider.
     */
    internal fun workspaceAiProvider(workspaceId: WorkspaceId): AIProvider {
        val workspaceKind = workspaceKind(workspaceId)
        // This branch does not depend on globalHandle, unlike the credential and bearer lookups.
        return if (workspaceKind == "TEAM") {
            // The gateway provider, stored route, local provider and policy mode are passed as
            // lambdas, so each is read again on every use rather than fixed when the provider is
            // built. A missing workspace entry gives a null gateway provider.
            TeamWorkspaceAIProvider({ teamSyncComponentsByWorkspace[workspaceId]?.gatewayAiProvider }, logger, { AiRoute.fromStorage(settingsStore.get().aiRoute) }, {
                // A local provider is offered only while its manager reports a ready model.
                // Otherwise the lambda yields null.
                localLlmComponents()?.takeIf { it.manager.readyModel() != null }?.provider
            }, { settingsStore.get().teamAiPolicyModes[workspaceId.value]?.let { runCatching { TeamAiPolicyMode.valueOf(it) }.getOrNull() } })
        } else {
            RouteAwareAIProvider(
                workspaceId = workspaceId,
                aiConfigurationResolver = aiConfiguration,
                ownKey = EligibilityGatedAIProvider(
                    delegate = aiProvider,
                    route = PersonalRoute.OWN_KEY,
                    workspaceId = workspaceId,
                    guard = routeEligibility,
                ),
                dordatroAiProvider = { personalDordatroAiProvider(workspaceId) },
                logger = logger,
                egressPolicy = PersonalEgressPolicy(settingsStore),
                redactionService = object : RedactionService {
                    override suspend fun redact(request: AIRequest): RedactedRequest {
                        // A new PiiRedactionService is built on every redact call, so the
                        // workspace's current detector stack and the current splitPersonNames
                        // setting are used each time.
                        val pii = documentComponents(workspaceId).pii
                        return PiiRedactionService(
                            detector = pii.stack,
                            ioDispatcher = Dispatchers.Default,
                            detectorVersion = pii.detectorVersion,
                            splitPersonNames = appConfig.knowledge.pii.splitPersonNames,
                        ).redact(request)
                    }
                },
                localProvider = localLlmComponents()?.provider
                    ?.let { EligibilityGatedAIProvider(it, PersonalRoute.LOCAL, workspaceId, routeEligibility) },
            )
        }
    }

    /**
     * The agent edge for [workspaceId]: [agentEdgeOverride]'s result when it is set and
     * non-null, otherwise [productionAgentEdge].
     */
    internal fun agentEdge(workspaceId: WorkspaceId): AgentEdge {
        // A null result from the override falls through to the production edge.
        agentEdgeOverride?.invoke(workspaceId)?.let { return it }
        return productionAgentEdge(workspaceId)
    }

}
