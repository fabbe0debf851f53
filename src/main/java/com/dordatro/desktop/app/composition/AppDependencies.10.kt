package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.agent.AgentPreflightService
import com.dordatro.desktop.core.agent.AgentSystemInstruction
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration
import com.dordatro.desktop.core.ai.agent.AgentModelProvider
import com.dordatro.desktop.core.ai.agent.AgentModelRequest
import com.dordatro.desktop.core.ai.agent.AgentRedactionService
import com.dordatro.desktop.core.ai.agent.EligibilityAttestationStore
import com.dordatro.desktop.core.ai.agent.RedactedAgentRequest
import com.dordatro.desktop.core.ai.agent.RouteAwareAgentModelProvider
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.workspace.WorkspaceType
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.pii.DetectionCache
import com.dordatro.desktop.core.pii.PersonalEgressPolicy
import com.dordatro.desktop.core.pii.PiiRedactionService
import com.dordatro.desktop.core.settings.AppConfig
import com.dordatro.desktop.core.settings.SettingsStore
import com.dordatro.desktop.core.warmup.SearchWarmup
import java.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class AppDependencies : AutoCloseable {

    private val logger: Logger
    private val clock: Clock
    private val settingsStore: SettingsStore
    val appConfig: AppConfig
    private val teamSyncComponentsByWorkspace: MutableMap<WorkspaceId, TeamSyncComponents>
    private val lifecycleLock: Any
    private val fixedToolTextDetections: DetectionCache

    /**
     * The shared detection cache is passed only when fixedToolTextCache is on, and null otherwise.
     * Skipping the fixed instruction excludes AgentSystemInstruction.FIXED, and an empty set
     * excludes nothing.
     */
    private fun agentRedactionOptions(): PiiRedactionService.Options {
        val speed = appConfig.agent.speed
        return PiiRedactionService.Options(
            cacheSpans = speed.spanCache,
            protocolWords = speed.protocolWords,
            excludeSystemInstruction = if (speed.skipFixedInstruction) AgentSystemInstruction.FIXED else emptySet(),
            toolTextCache = fixedToolTextDetections.takeIf { speed.fixedToolTextCache },
            plainIdentifiers = speed.plainIdentifiers,
        )
    }

    internal fun personalAgentRedaction(workspaceId: WorkspaceId): AgentRedactionService =
        object : AgentRedactionService {
            override suspend fun redact(request: AgentModelRequest): RedactedAgentRequest {
                // Components and options are looked up on every request, so changes to the
                // workspace's detector or speed settings apply to the next redaction.
                val pii = documentComponents(workspaceId).pii
                return PiiRedactionService(
                    backend = pii.stack,
                    dispatcher = Dispatchers.Default,
                    detectorVersion = pii.detectorVersion,
                    options = agentRedactionOptions(),
                    splitPersonNames = appConfig.knowledge.pii.splitPersonNames,
                ).redact(request)
            }
        }

    /**
     * This is built the same way as the personal redaction, so a change to one should be made to
     * both.
     */
    internal fun teamRedactionService(workspaceId: WorkspaceId): PiiRedactionService {
        val pii = documentComponents(workspaceId).pii
        return PiiRedactionService(
            backend = pii.stack,
            dispatcher = Dispatchers.Default,
            detectorVersion = pii.detectorVersion,
            options = agentRedactionOptions(),
            splitPersonNames = appConfig.knowledge.pii.splitPersonNames,
        )
    }

    private var sharedSearchWarmup: SearchWarmup? = null

    /**
     * The first call creates the warmup and every later call returns it, so the first caller's
     * scope is the one it keeps. The enabled flag is read again each time it is checked.
     */
    internal fun searchWarmup(scope: CoroutineScope): SearchWarmup = synchronized(lifecycleLock) {
        sharedSearchWarmup ?: SearchWarmup(
            enabled = { appConfig.agent.speed.warmSearch },
            warm = { embeddingModel().embed("warm") },
            scope = scope,
            logger = logger,
        ).also { sharedSearchWarmup = it }
    }

    // Whether an agent request in this workspace would go through the PII detector.
    internal fun detectorWouldRun(workspaceId: WorkspaceId): suspend () -> Boolean {
        // The workspace kind and egress policy are fixed when the lambda is built, while the speed
        // flag, model availability and route are read again on every call.
        val team = workspaceKind(workspaceId) == "TEAM"
        val policy = egressPolicy(workspaceId)
        return {
            appConfig.agent.speed.preloadDetector && documentComponents(workspaceId).pii.modelAvailable && when {
                // A team workspace runs the detector only when its sync components are registered
                // and the policy requires redaction. With no components it is false, whatever the
                // policy says.
                team -> teamSyncComponentsByWorkspace[workspaceId]?.let { policy.redactionRequired() } ?: false
                // In a personal workspace the detector runs only when redaction is required and
                // the route is DordatroAi or OwnKey. Any other route gives false.
                !policy.redactionRequired() -> false
                else -> when (aiConfiguration.resolve(workspaceId)) {
                    is WorkspaceAiConfiguration.DordatroAi, is WorkspaceAiConfiguration.OwnKey -> true
                    else -> false
                }
            }
        }
    }

    internal fun productionAgentEdge(workspaceId: WorkspaceId): AgentEdge {
        val team = workspaceKind(workspaceId) == "TEAM"
        val provider: AgentModelProvider = if (team) {
            // The gateway provider is looked up per call, so sync components registered later are
            // picked up. It may be null.
            TeamGatewayAgentProvider(
                resolveProvider = { teamSyncComponentsByWorkspace[workspaceId]?.gatewayAgentProvider },
            )
        } else {
            RouteAwareAgentModelProvider(
                workspaceId = workspaceId,
                configurationResolver = aiConfiguration,
                ownKeyProvider = gatedOwnKeyAgentProvider(workspaceId),
                dordatroAiProviderFactory = { personalDordatroAgentProvider(workspaceId) },
                logger = logger,
                egressPolicy = PersonalEgressPolicy(settingsStore),
                redactionService = personalAgentRedaction(workspaceId),
                detectorStats = { documentComponents(workspaceId).pii.stack.stats() },
            )
        }
        val attestationStore = EligibilityAttestationStore(
            settingsStore = settingsStore,
            clock = clock,
            ttlDays = appConfig.agent.eligibility.ownKeyAttestationTtlDays,
        )
        val preflight = AgentPreflightService(
            routeResolver = { aiConfiguration.resolve(workspaceId) },
            managedQuoteResolver = { managedAgentRoute(workspaceId, team) },
            managedHostedQuoteResolver = { managedAgentRoute(workspaceId, team, fresh = true) },
            eligibilityAttestationResolver = { provider, model -> attestationStore.isAttested(provider, model) },
            clock = clock,
        )
        return AgentEdge(
            provider = provider,
            preflight = preflight,
            workspaceType = if (team) WorkspaceType.TEAM else WorkspaceType.PERSONAL,
        )
    }

}
