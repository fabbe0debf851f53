/*
 * Builds one workspace's chat stack and bundles it into a closeable holder. buildChatComponents
 * creates a few shared objects first: a prompt broker, a lifecycle epoch over the workspace write
 * lock, a supervisor coroutine scope and a run governor. It then builds the chat repository, the
 * evidence service and the ReAct agent engine. When a local provider and an AI configuration are
 * both given, it wraps the agent in a routing engine, and the send-message use case receives
 * whichever engine was chosen. The holder owns the run scope, and its close method tears down the
 * governor and that scope in a fixed order.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.agent.AgentDiagnosticsFactory
import com.dordatro.desktop.core.agent.prompt.RememberedPromptChoices
import com.dordatro.desktop.core.agent.prompt.RunPromptBroker
import com.dordatro.desktop.core.agent.prompt.RunPromptPorts
import com.dordatro.desktop.core.ai.AIProvider
import com.dordatro.desktop.core.ai.WorkspaceAiConfigurationResolver
import com.dordatro.desktop.core.ai.agent.ModelBinding
import com.dordatro.desktop.core.ai.dordatro.DordatroAiUsageService
import com.dordatro.desktop.core.chat.AgentRunEngine
import com.dordatro.desktop.core.chat.CitationExtractor
import com.dordatro.desktop.core.chat.CitationPreviewService
import com.dordatro.desktop.core.chat.DefaultEvidenceService
import com.dordatro.desktop.core.chat.DocumentRepositoryCatalog
import com.dordatro.desktop.core.chat.EvidenceService
import com.dordatro.desktop.core.chat.GroundedPromptBuilder
import com.dordatro.desktop.core.chat.LegacyGroundedRunEngine
import com.dordatro.desktop.core.chat.LifecycleCancelReason
import com.dordatro.desktop.core.chat.RouteSelectingRunEngine
import com.dordatro.desktop.core.chat.ScopedKnowledgeSearch
import com.dordatro.desktop.core.chat.ScopedSearchEvidenceSource
import com.dordatro.desktop.core.chat.SearchServiceScopedAdapter
import com.dordatro.desktop.core.chat.SendChatMessageUseCase
import com.dordatro.desktop.core.chat.SimpleGroundedChatEngine
import com.dordatro.desktop.core.chat.WorkspaceLifecycleEpoch
import com.dordatro.desktop.core.chat.WorkspaceRunGovernor
import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.data.chat.ChatAutoPinMarks
import com.dordatro.desktop.core.data.chat.ChatRepository
import com.dordatro.desktop.core.data.chat.SqlDelightChatRepository
import com.dordatro.desktop.core.data.knowledge.SqlDelightStructureRepository
import com.dordatro.desktop.core.data.sync.SqlDelightSyncMutationRecorder
import com.dordatro.desktop.core.database.GlobalDatabaseHandle
import com.dordatro.desktop.core.database.WorkspaceDatabaseHandle
import com.dordatro.desktop.core.domain.chat.ChatConfig
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.CurrentPrincipalProvider
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.pii.PiiEgress
import com.dordatro.desktop.core.product.HelpCorpus
import com.dordatro.desktop.core.product.HelpDocsSearch
import com.dordatro.desktop.core.search.SearchService
import com.dordatro.desktop.core.search.evidence.EvidenceAssembler
import com.dordatro.desktop.core.search.evidence.RetrievalPlanner
import com.dordatro.desktop.core.search.intent.IntentRouter
import com.dordatro.desktop.core.search.intent.ReferenceResolver
import com.dordatro.desktop.core.search.unit.VersionLookup
import com.dordatro.desktop.core.settings.AgentConcurrencyConfig
import com.dordatro.desktop.core.settings.AgentConfig
import com.dordatro.desktop.core.settings.AgentScopeConfig
import com.dordatro.desktop.core.settings.HelpDocsConfig
import com.dordatro.desktop.core.settings.TemporalConfig
import com.dordatro.desktop.core.sync.WorkspaceMutationGate
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Grouped wiring for the chat / RAG / citation cluster.
 */
class ChatComponents internal constructor(
    val chatRepository: ChatRepository,
    val scopedKnowledgeSearch: ScopedKnowledgeSearch,
    val evidence: EvidenceService,
    val sendChatMessage: SendChatMessageUseCase,
    val citationPreview: CitationPreviewService,
    val usage: DordatroAiUsageService? = null,
    val aiConfiguration: WorkspaceAiConfigurationResolver? = null,
    val lifecycleEpoch: WorkspaceLifecycleEpoch,
    val runGovernor: WorkspaceRunGovernor,
    private val runScope: CoroutineScope,
    internal val runEngine: AgentRunEngine,
) : AutoCloseable {
    /**
     * Private, so the grace period is fixed here and cannot be changed by callers.
     */
    private companion object {
        /**
         * Two seconds, given in milliseconds. This is how long close waits for lifecycle
         * cancellation before it carries on with teardown anyway.
         */
        const val CLOSE_GRACE_MILLIS = 2_000L
    }

    /**
     * The order matters. First it asks the governor to cancel runs, waiting at most the grace
     * period. Then it closes the governor, and last it cancels the scope. runBlocking blocks the
     * calling thread, so close can hold its caller for about CLOSE_GRACE_MILLIS when cancellation
     * is slow.
     */
    override fun close() {
        // Give running agent runs a bounded grace period to cancel before tearing down.
        runBlocking {
            // On timeout, withTimeoutOrNull cancels the block and returns null instead of
            // throwing, so a slow cancellation does not stop the governor close and scope cancel
            // that follow. Timeout cancellation is cooperative, so a block that never suspends can
            // run past 2000 ms.
            withTimeoutOrNull(CLOSE_GRACE_MILLIS) {
                // SHUTDOWN tells the governor that these cancellations come from teardown, not
                // from a user action.
                runGovernor.cancelForLifecycle(LifecycleCancelReason.SHUTDOWN)
            }
        }
        // The governor is closed only after the bounded cancellation attempt, so runs are first
        // given a chance to stop under the SHUTDOWN reason.
        runGovernor.close()
        // Cancelled last. This stops any coroutine still running in runScope, the scope the
        // governor was built with, including any left over after the grace period ran out.
        runScope.cancel()
    }
}

/**
 * Chat wiring for one workspace: the chat repository, evidence retrieval, the run engine and the
 * send-message use case.
 */
internal fun buildChatComponents(
    workspaceHandle: WorkspaceDatabaseHandle,
    globalHandle: GlobalDatabaseHandle,
    workspaceId: String,
    brainRepository: BrainRepository,
    searchService: SearchService,
    agentEdge: AgentEdge,
    agentConfig: AgentConfig,
    clock: Clock,
    ioDispatcher: CoroutineDispatcher,
    logger: Logger,
    currentPrincipal: CurrentPrincipalProvider,
    mutationGate: WorkspaceMutationGate? = null,
    usage: DordatroAiUsageService? = null,
    aiConfiguration: WorkspaceAiConfigurationResolver? = null,
    egress: PiiEgress? = null,
    documents: DocumentComponents,
    // [agentScope] bounds the chat repository's manifest entries; [agentConcurrency] feeds the run governor.
    agentScope: AgentScopeConfig = AgentScopeConfig(),
    agentConcurrency: AgentConcurrencyConfig = AgentConcurrencyConfig(),
    localAiProvider: AIProvider? = null,
    // Help corpus for the agent engine; null leaves the engine without one.
    help: (() -> HelpCorpus)? = null,
    // Saved auto-pin rules, passed on to the chat repository.
    autoPinMarks: ChatAutoPinMarks? = null,
    // Whether labels are allowed for a model binding; the default denies.
    labelsAllowed: suspend (ModelBinding) -> Boolean = { false },
    // Temporal flags for the agent engine.
    temporal: TemporalConfig = TemporalConfig(),
    // Help-docs search factory for the agent engine; null leaves the engine without one.
    helpDocs: (() -> HelpDocsSearch?)? = null,
    // Help-docs settings for the agent engine.
    helpDocsConfig: HelpDocsConfig = HelpDocsConfig(),
    // The operator's remembered prompt choices; the default remembers none.
    rememberedPrompts: RememberedPromptChoices = RememberedPromptChoices.NONE,
): ChatComponents {
    // One broker, shared by the prompt ports and the send-message use case.
    val promptBroker = RunPromptBroker()
    // Wraps the shared broker with the remembered prompt choices and logging diagnostics. The
    // result reaches the agent engine as its prompts, while the raw broker goes to the
    // send-message use case.
    val promptPorts = RunPromptPorts(
        broker = promptBroker,
        remembered = rememberedPrompts,
        diagnostics = AgentDiagnosticsFactory.logging(logger)
    )
    // One epoch owns the workspace write lock; the governor, the repository and the engines share it.
    val lifecycleEpoch = WorkspaceLifecycleEpoch(workspaceHandle.writeLock)
    // SupervisorJob keeps one failed child from cancelling its siblings or the scope itself. The
    // scope runs on Dispatchers.Default rather than ioDispatcher. ChatComponents owns it and
    // cancels it in close.
    val runScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // One run governor, shared by the agent engine and the send-message use case.
    val runGovernor = WorkspaceRunGovernor(agentConcurrency, runScope, clock, logger)
    // The helper builds a SQLDelight repository. It uses the workspace write lock as the sync
    // mutation gate and records mutations against both the global and workspace databases. It is
    // capped at agentScope.maxManifestEntries and shares the lifecycle epoch.
    val chatRepository = chatRepository(
        workspaceHandle = workspaceHandle,
        globalHandle = globalHandle,
        workspaceId = workspaceId,
        clock = clock,
        ioDispatcher = ioDispatcher,
        logger = logger,
        currentPrincipal = currentPrincipal,
        mutationGate = mutationGate,
        maxManifestEntries = agentScope.maxManifestEntries,
        lifecycleEpoch = lifecycleEpoch,
        autoPinMarks = autoPinMarks,
    )

    // This one adapter is used twice. It is the hybrid evidence source inside the planner, and it
    // is also exposed directly on ChatComponents.
    val scopedKnowledgeSearch: ScopedKnowledgeSearch = SearchServiceScopedAdapter(searchService, brainRepository, logger)
    // The same intents configuration feeds both the reference resolver and the intent router, so
    // they read the same definitions.
    val intents = documents.knowledgeConfig.intents
    // One assembler instance is shared by the retrieval planner and the agent engine. Its context
    // budget comes from ChatConfig.default, not from any per-workspace setting.
    val assembler = EvidenceAssembler(documents.locatorRepository, documents.unitRepository, ChatConfig.default.maxContextCharacters)
    // Evidence is built from reference resolution, intent routing, a retrieval planner over hybrid
    // search, direct reads, unit search, reports and summaries, plus a document catalog, with
    // brainRepository as the restriction. The same instance also goes to the agent engine and,
    // when routing is used, to the local grounded engine.
    val evidence = DefaultEvidenceService(
        references = ReferenceResolver(intents),
        router = IntentRouter(intents),
        planner = RetrievalPlanner(
            hybrid = ScopedSearchEvidenceSource(scopedKnowledgeSearch),
            reader = documents.directSourceReader,
            unitSearch = documents.unitSearch,
            reports = documents.reportRepository,
            assembler = assembler,
            summaries = documents.summaries,
            units = documents.unitRepository,
            summariesConfig = documents.knowledgeConfig.summaries,
        ),
        catalog = DocumentRepositoryCatalog(documents.repository),
        restriction = brainRepository,
        logger = logger,
    )

    // The ReAct agent is the chat engine.
    val agentEngine = buildReActEngine(
        workspaceHandle = workspaceHandle, workspaceId = WorkspaceId(workspaceId),
        config = agentConfig, edge = agentEdge,
        documents = documents, evidence = evidence, assembler = assembler,
        brainRepository = brainRepository, chatRepository = chatRepository,
        aiConfiguration = aiConfiguration, egress = egress, governor = runGovernor,
        lifecycleEpoch = lifecycleEpoch,
        help = help,
        clock = clock, ioDispatcher = ioDispatcher, logger = logger,
        labelsAllowed = labelsAllowed,
        temporal = temporal,
        helpDocs = helpDocs,
        helpDocsConfig = helpDocsConfig,
        prompts = promptPorts,
    )
    // With a local provider and an AI configuration, runs are routed between the agent and a local
    // grounded engine; otherwise the agent runs alone.
    val engine: AgentRunEngine =
        if (localAiProvider != null && aiConfiguration != null) {
            // The agent is the remote engine, and a grounded engine over the local provider is the
            // local one. The engine is picked using the workspace AI configuration.
            // generationCurrent is a bound reference, so each call reads the epoch's current value
            // rather than a value captured here.
            RouteSelectingRunEngine(
                workspaceId = WorkspaceId(workspaceId),
                configuration = aiConfiguration,
                remoteEngine = agentEngine,
                localEngine = LegacyGroundedRunEngine(
                    legacy = SimpleGroundedChatEngine(
                        evidenceService = evidence,
                        promptBuilder = GroundedPromptBuilder(),
                        citationExtractor = CitationExtractor(),
                        localAiProvider = localAiProvider,
                        piiEgress = egress,
                    ),
                    generationCurrent = lifecycleEpoch::current,
                ),
            )
        } else {
            // Used when either value is null. For example, with a local provider but no AI
            // configuration, the provider goes unused and every run goes to the agent.
            agentEngine
        }

    // Receives the chosen engine, the shared governor and the epoch as its run lane. It takes its
    // narration turn count from the agent config's turn planner digest.
    val sendMessage = SendChatMessageUseCase(
        chatRepository = chatRepository, engine = engine, runGovernor = runGovernor,
        runLane = lifecycleEpoch, logger = logger,
        narrationTurns = agentConfig.turnPlanner.digest.turns,
        // The same broker as the prompt ports.
        promptBroker = promptBroker,
    )
    // One structure repository instance serves both as the hierarchy repository and as the locator
    // lookup for citation previews.
    val structure = SqlDelightStructureRepository(workspaceHandle.database, ioDispatcher)
    // The run scope is passed in privately and the chosen engine internally, so only the holder
    // can cancel the scope. usage and aiConfiguration are passed through unchanged and may be
    // null. The version lookup is an anonymous adapter that forwards each call to
    // documents.importPersistence.getVersion.
    return ChatComponents(
        chatRepository = chatRepository, scopedKnowledgeSearch = scopedKnowledgeSearch, evidence = evidence, sendChatMessage = sendMessage,
        // Citation previews backed by the SQLDelight structure repository.
        citationPreview = CitationPreviewService(
            hierarchyRepository = structure,
            locatorLookup = structure,
            versionLookup = object : VersionLookup { override suspend fun getVersion(id: DocumentVersionId) = documents.importPersistence.getVersion(id) },
        ),
        usage = usage,
        aiConfiguration = aiConfiguration,
        lifecycleEpoch = lifecycleEpoch,
        runGovernor = runGovernor,
        runScope = runScope,
        runEngine = engine,
    )
}

/** Chat repository for the workspace, recording sync mutations against the global database. */
private fun chatRepository(
    workspaceHandle: WorkspaceDatabaseHandle,
    globalHandle: GlobalDatabaseHandle,
    workspaceId: String,
    clock: Clock,
    ioDispatcher: CoroutineDispatcher,
    logger: Logger,
    currentPrincipal: CurrentPrincipalProvider,
    mutationGate: WorkspaceMutationGate?,
    maxManifestEntries: Int,
    lifecycleEpoch: WorkspaceLifecycleEpoch,
    autoPinMarks: ChatAutoPinMarks?,
): SqlDelightChatRepository = SqlDelightChatRepository(
    database = workspaceHandle.database,
    workspaceId = workspaceId,
    clock = clock,
    ioDispatcher = ioDispatcher,
    logger = logger,
    syncMutationGate = workspaceHandle.writeLock,
    syncMutationRecorder = SqlDelightSyncMutationRecorder(globalHandle.database, workspaceHandle.database, WorkspaceId(workspaceId), clock, mutationGate),
    currentPrincipal = currentPrincipal,
    maxManifestEntries = maxManifestEntries,
    lifecycleEpoch = lifecycleEpoch,
    autoPinMarks = autoPinMarks,
)
