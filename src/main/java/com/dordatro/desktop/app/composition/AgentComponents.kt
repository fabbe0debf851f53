/*
 * Builds one ReActChatEngine for a workspace by creating repositories, readers and a
 * materialization guard over the workspace database and bundling them into KnowledgeToolPorts. It
 * then hands the engine a ReActEngineDependencies object made mostly of lambdas, which the engine
 * calls per request or per run state. Tool descriptors, the whole reader and directed search are
 * rebuilt from each run state's knowledge, while the ports, version lookup, guard and dater are
 * created once and shared. The temporal flags decide whether the dater, time questions and
 * temporal context exist at all. The PII egress policy decides whether a pseudonymizer or a
 * redaction error is produced for a request.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.agent.AgentDiagnosticsFactory
import com.dordatro.desktop.core.agent.DirectedSearch
import com.dordatro.desktop.core.agent.LeafPermits
import com.dordatro.desktop.core.agent.PiiQueryNameGuard
import com.dordatro.desktop.core.agent.PiiTextPseudonymizer
import com.dordatro.desktop.core.agent.ReActChatEngine
import com.dordatro.desktop.core.agent.ReActEngineDependencies
import com.dordatro.desktop.core.agent.RuntimeTemporal
import com.dordatro.desktop.core.agent.SummaryLadder
import com.dordatro.desktop.core.agent.finalize.AgentFinalizer
import com.dordatro.desktop.core.agent.finalize.BrainNames
import com.dordatro.desktop.core.agent.finalize.CitationRanges
import com.dordatro.desktop.core.agent.finalize.LinkPolicy
import com.dordatro.desktop.core.agent.ledger.ProductAuthorityVersions
import com.dordatro.desktop.core.agent.plan.DigestScopeSummary
import com.dordatro.desktop.core.agent.plan.ModelTurnPlanner
import com.dordatro.desktop.core.agent.plan.PlannerScopeFacts
import com.dordatro.desktop.core.agent.plan.PriorEvidence
import com.dordatro.desktop.core.agent.prompt.RunPromptPorts
import com.dordatro.desktop.core.agent.tools.knowledge.KnowledgeSearchTool
import com.dordatro.desktop.core.agent.tools.knowledge.KnowledgeToolPorts
import com.dordatro.desktop.core.agent.tools.knowledge.KnowledgeTools
import com.dordatro.desktop.core.agent.tools.knowledge.PassageDater
import com.dordatro.desktop.core.agent.tools.knowledge.StoredDocumentCards
import com.dordatro.desktop.core.agent.tools.knowledge.TimeQuestions
import com.dordatro.desktop.core.agent.tools.product.ProductTools
import com.dordatro.desktop.core.agent.tools.product.RuntimeFactInputsSource
import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.WorkspaceAiConfigurationResolver
import com.dordatro.desktop.core.ai.agent.ModelBinding
import com.dordatro.desktop.core.chat.CitationAnchorVerifier
import com.dordatro.desktop.core.chat.DocumentRepositoryCatalog
import com.dordatro.desktop.core.chat.EvidenceRequest
import com.dordatro.desktop.core.chat.EvidenceService
import com.dordatro.desktop.core.chat.LeafKind
import com.dordatro.desktop.core.chat.WorkspaceLifecycleEpoch
import com.dordatro.desktop.core.chat.WorkspaceRunGovernor
import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.data.chat.ChatRepository
import com.dordatro.desktop.core.data.document.SqlDelightSearchReadRepository
import com.dordatro.desktop.core.data.knowledge.SqlDelightMaterializationGenerationRepository
import com.dordatro.desktop.core.database.WorkspaceDatabaseHandle
import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.chat.AnswerCategory
import com.dordatro.desktop.core.domain.chat.BrainScope
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.knowledge.revision.MaterializationGuard
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.pii.PiiEgress
import com.dordatro.desktop.core.product.HelpCorpus
import com.dordatro.desktop.core.product.HelpDocsSearch
import com.dordatro.desktop.core.product.ProductFactFinalizer
import com.dordatro.desktop.core.product.ProductMetadata
import com.dordatro.desktop.core.product.RuntimeFactInputs
import com.dordatro.desktop.core.product.RuntimeFactsProvider
import com.dordatro.desktop.core.search.evidence.EvidenceAssembler
import com.dordatro.desktop.core.search.intent.IntentRouter
import com.dordatro.desktop.core.search.intent.ReferenceResolver
import com.dordatro.desktop.core.search.time.TemporalContextFactory
import com.dordatro.desktop.core.search.unit.DirectReadRequest
import com.dordatro.desktop.core.search.unit.DirectReadResult
import com.dordatro.desktop.core.search.unit.RawSpanMaterializer
import com.dordatro.desktop.core.search.unit.RevisionPinnedReader
import com.dordatro.desktop.core.search.unit.VersionLookup
import com.dordatro.desktop.core.settings.AgentConfig
import com.dordatro.desktop.core.settings.HelpDocsConfig
import com.dordatro.desktop.core.settings.TemporalConfig
import com.dordatro.desktop.core.summarize.SummarizeJob
import com.dordatro.desktop.core.update.AppVersion
import kotlinx.coroutines.CoroutineDispatcher
import java.time.Clock
import java.time.LocalDate
import java.util.Locale
import kotlin.time.Duration.Companion.milliseconds

/**
 * The limit passed to getRecentMessages when priorChoiceSet looks for the previous assistant
 * message; only the messages that call returns are searched, so an assistant message outside that
 * window yields no choices.
 */
private const val PRIOR_MESSAGES = 4

/**
 * Builds the tool-calling ReAct chat engine for one workspace, wiring the
 * knowledge tools, the product tools and the answer finalizer.
 */
fun buildReActEngine(
    workspaceHandle: WorkspaceDatabaseHandle,
    workspaceId: WorkspaceId,
    config: AgentConfig,
    edge: AgentEdge,
    documents: DocumentComponents,
    evidence: EvidenceService,
    /** Supplies the answer's citation ranges. */
    assembler: EvidenceAssembler,
    brainRepository: BrainRepository,
    /** Thread history source for the prior turn's clarification choices. */
    chatRepository: ChatRepository,
    /** The workspace's AI configuration, resolved for the runtime facts. */
    aiConfiguration: WorkspaceAiConfigurationResolver?,
    /** PII egress protection; null when not wired. */
    egress: PiiEgress?,
    /** Grants the leaf permits used by the loop. */
    governor: WorkspaceRunGovernor,
    lifecycleEpoch: WorkspaceLifecycleEpoch,
    /** The product help corpus; the bundled one is loaded when null. */
    help: (() -> HelpCorpus)?,
    /** Injected so the run's clock is testable. */
    clock: Clock,
    /** Dispatcher for the SQLDelight-backed repositories. */
    ioDispatcher: CoroutineDispatcher,
    logger: Logger,
    /** The consent check for labels enrichment; defaults closed. */
    labelsAllowed: suspend (ModelBinding) -> Boolean = { false },
    temporal: TemporalConfig =
        TemporalConfig(),
    /** The packaged help-docs index, when available. */
    helpDocs: (() -> HelpDocsSearch?)? = null,
    helpDocsConfig: HelpDocsConfig =
        HelpDocsConfig(),
    /** Optional prompt ports override. */
    prompts: RunPromptPorts? = null,
): ReActChatEngine {
    // A single lookup instance over importPersistence.getVersion. The same object goes to the
    // pinned reader, the span materializer, the ports, the citation verifier and, through
    // ports.versions, the retrieval cards.
    val versions = VersionLookup { documents.importPersistence.getVersion(it) }
    // Backs the materialization guard below, using the workspace database on the IO dispatcher.
    val generations = SqlDelightMaterializationGenerationRepository(
        workspaceHandle.database,
        ioDispatcher,
    )
    // One guard instance is shared by the tool ports, PriorEvidence and StoredDocumentCards (via
    // ports.guard), so all three consult the same generation repository.
    val guard = MaterializationGuard(generations)
    // Reads units at a pinned document revision; the headingNotFound speed setting is passed
    // through unchanged.
    val reader =
        RevisionPinnedReader(
            versions,
            documents.unitRepository,
            documents.locatorRepository,
            config.speed.headingNotFound,
        )
    // Handed to the ports as their chunks source.
    val searchRead =
        SqlDelightSearchReadRepository(
            workspaceHandle.database,
            ioDispatcher,
        )
    // The passage dater is only handed out when the "now" capability is on.
    val dater = PassageDater(
        documents.dateRepository,
        SystemZoneProvider,
    ).takeIf { temporal.now }
    // Built once per engine. Every KnowledgeTools, KnowledgeSearchTool and whole reader created
    // later from a run state reuses these ports and only swaps in that run's knowledge.
    val ports =
        KnowledgeToolPorts(
            documents = documents.repository,
            versions = versions,
            units = documents.unitRepository,
            locators = documents.locatorRepository,
            reports = documents.reportRepository,
            summaries = documents.summaries,
            reader = reader,
            materializer = RawSpanMaterializer(
                versions, documents.unitRepository,
            ),
            unitSearch = documents.unitSearch,
            guard = guard,
            evidence = evidence,
            chunks = searchRead,
            dater = dater,
            time = if (temporal.questionTime) {
                // The bound reference means the factory is created once here, but current is
                // evaluated on each call, so the clock is read when a question is asked rather
                // than when the engine is built.
                TimeQuestions(
                    now = TemporalContextFactory(clock)::current,
                    dates = documents.dateRepository,
                    boost = temporal.documentDateBoost,
                )
            } else {
                // With questionTime off, the ports carry no time helper. The dater above is gated
                // separately by the now flag.
                null
            },
            resolvePassageSource = config.speed.resolvePassageSource,
            passageAddress = config.speed.passageAddress,
            shortCursor = config.speed.shortCursor,
            readDatingOnce = config.speed.readDatingOnce,
            followContentsEntries = config.speed.followContentsEntries,
        )
    // The same metadata feeds the runtime facts, product tools, link allow-list, authority
    // versions and product fact finalizer.
    val productMetadata = ProductMetadata.CURRENT
    // Loaded once at build time and may be null. Runtime inputs receive it as is, while the
    // product tools fall back to AppVersion.UNKNOWN.
    val appVersion = AppVersion.load()
    // A supplied help provider is kept as the lambda and called each time tool descriptors are
    // built. Otherwise the bundled corpus is captured once and the same instance is returned on
    // every call.
    val helpCorpus: () -> HelpCorpus =
        help ?: run {
            // Loaded eagerly for the configured base locale at engine build time, not per run.
            val bundled = HelpCorpus.loadBundled(config.help.baseLocale)
            ({ bundled })
        }
    // The same provider instance is used by ProductTools and by the engine's facts dependency.
    val runtimeFacts = RuntimeFactsProvider(productMetadata)
    // Evaluated on each call, so the AI configuration is re-resolved for this workspace every
    // time. The platform joins two system properties, for example os.name "Linux" and os.arch
    // "amd64" give "Linux amd64". The unnamed null, empty list and empty map arguments fill their
    // parameters by position.
    val runtimeInputs: suspend () -> RuntimeFactInputs = {
        RuntimeFactInputs(
            appVersion = appVersion,
            platform = "${System.getProperty("os.name")} ${System.getProperty("os.arch")}",
            packaged = isPackagedBuild(),
            null,
            aiConfiguration = aiConfiguration?.resolve(workspaceId),
            edge.workspaceType,
            null,
            emptyList(),
            emptyMap(),
        )
    }
    // Used only by the candidates lambda to list ready documents per brain scope.
    val catalog = DocumentRepositoryCatalog(documents.repository)
    // Supplies the literals dependency; its intent configuration is the same one given to the
    // ReferenceResolver below.
    val intents = IntentRouter(documents.knowledgeConfig.intents)
    // Passed to the engine as its summaries dependency.
    val ladder = SummaryLadder(documents.unitRepository, documents.reportRepository, config.summary)
    // Most entries are lambdas that the engine invokes later with a request, manifest or run
    // state. Anything they capture from this function is shared across every turn of this engine.
    val engineDeps =
        ReActEngineDependencies(
            workspaceId = workspaceId,
            config = config,
            provider = edge.provider,
            preflight = { _ -> edge.preflight.preflight() },
            candidates = { manifest ->
                // The ready documents of this turn's manifest, limited to its versions.
                val brainIds =
                    manifest.entries
                        .map {
                            // Brain ids are deduplicated before building the scope. For example,
                            // entries in brains A, A and B give the scope [A, B].
                            it.brainId
                        }.distinct()
                val manifestVersions = manifest.entries.map { it.documentVersionId }.toSet()
                if (brainIds.isEmpty()) {
                    // A manifest with no entries returns no candidates without querying the
                    // catalog.
                    emptyList()
                } else {
                    // This returns every ready document in those brains, including versions that
                    // this turn's manifest does not list.
                    val corpus =
                        catalog.readyDocuments(
                            BrainScope.of(brainIds),
                        )
                    // Keeps only documents whose version is in the manifest. For example, if a
                    // brain has ready versions v1 and v2 but the manifest lists only v1, only the
                    // v1 document remains.
                    corpus.filter { it.versionId in manifestVersions }
                }
            },
            resolver = ReferenceResolver(documents.knowledgeConfig.intents),
            tools = { runState ->
                KnowledgeTools(ports) { runState.knowledge }.descriptors() +
                    KnowledgeSearchTool(ports) { runState.knowledge }.descriptor() +
                    ProductTools(
                        metadata = productMetadata,
                        facts = runtimeFacts,
                        inputs = FactInputsSourceAdapter(runtimeInputs),
                        help = helpCorpus(),
                        appVersion = { appVersion ?: AppVersion.UNKNOWN },
                        locale = {
                            Locale
                                .getDefault()
                                .language
                        },
                        authority = {
                            runState.productAuthority
                        },
                        docs = helpDocs?.invoke(),
                        docsConfig = helpDocsConfig,
                        nameGuard = PiiQueryNameGuard(egress),
                    ).descriptors()
            },
            facts = runtimeFacts,
            runtimeInputs = { runtimeInputs() },
            productDataAuthorityVersion =
                ProductAuthorityVersions(
                    metadataVersion = productMetadata.metadataVersion,
                    helpCorpusVersion = null,
                ),
            productFacts = ProductFactFinalizer(productMetadata),
            finalizer =
                AgentFinalizer(
                    policy = LinkPolicy.allowListed(productMetadata.allowedLinkPrefixes),
                    ranges = object : CitationRanges {
                        // Citation ranges are delegated to the evidence assembler for the given
                        // unit ids.
                        override suspend fun of(
                            unitIds: Collection<UnitId>,
                        ) =
                            assembler.citationRanges(unitIds)
                    },
                    brainNames = BrainNameLookup(brainRepository),
                    selectiveReview = edge.selectiveReview,
                    finishDiagnostics = config.speed.finishDiagnostics,
                    trimCoverageReason = config.speed.trimCoverageReason,
                    repairDetailLogs = config.speed.repairDetailLogs,
                ),
            // Pseudonymizes text only when the egress policy requires redaction.
            pseudonymizer = { request ->
                egress
                    ?.takeIf { it.policy.redactionRequired() }
                    ?.let { protection ->
                        val brainIds =
                            (request.agentScope as? AgentKnowledgeScope.Brain)?.scope?.brainIds ?: emptyList()
                        // A new pseudonymizer is built per request. Brain ids come only from a
                        // Brain agent scope, and any other scope passes an empty set. When egress
                        // is null or redaction is not required, the lambda returns null.
                        PiiTextPseudonymizer(
                            protection.transformer,
                            brainIds.toSet(),
                            protection.liveModelAllowed,
                            protection.computeDispatcher,
                        )
                    }
            },
            leafPermits =
                object : LeafPermits {
                    // Adapts the engine's Long millisecond timeout to the governor's Duration, for
                    // example 1500 becomes 1500.milliseconds, and runs the block under the permit
                    // for that leaf kind.
                    override suspend fun <T> withPermit(
                        kind: LeafKind,
                        timeoutMillis: Long,
                        block: suspend () -> T,
                    ): T = governor.withLeafPermit(kind, timeoutMillis.milliseconds, block)
                },
            // Redaction is required but the redaction model is unavailable.
            redactionUnavailable = { _ ->
                egress
                    ?.takeIf { it.policy.redactionRequired() && !it.modelAvailable }
                    ?.let { AIError.RedactionModelUnavailable }
            },
            lifecycleEpoch = lifecycleEpoch::current,
            clock = clock,
            diagnostics = AgentDiagnosticsFactory.logging(logger),
            // The prior assistant turn's options; a choice selection that points
            // at another turn discards them.
            priorChoiceSet = { request ->
                val recent =
                    chatRepository.getRecentMessages(
                        request.threadId,
                        PRIOR_MESSAGES,
                    )
                val priorAssistant =
                    recent.lastOrNull {
                        // Takes the last qualifying message in the returned list. Excluding the
                        // current turn id keeps the current turn's own assistant message from
                        // being treated as the prior one.
                        it.role == ChatRole.ASSISTANT && it.turnId != request.turnId
                    }
                if (priorAssistant == null) {
                    // With no earlier assistant message in the window, there is no choice set.
                    emptyList()
                } else {
                    // The turn record can be missing even when its message exists, which is why
                    // the null case is handled below.
                    val priorTurn = chatRepository.getTurn(priorAssistant.turnId)
                    // The branches run in order. A missing or non-NEEDS_INPUT turn is checked
                    // first, then a mismatched selection; only a turn that passes both returns
                    // stored choices.
                    when {
                        // Only a prior turn that ended asking the user for input can offer
                        // choices.
                        priorTurn == null ||
                            priorTurn.answerCategory != AnswerCategory.NEEDS_INPUT -> {
                            emptyList()
                        }
                        // A selection that names another turn discards the options. A selection
                        // without a turn id, or no selection at all, falls through to the else
                        // branch.
                        request.choiceSelection?.turnId != null &&
                            request.choiceSelection.turnId != priorTurn.id -> {
                            emptyList()
                        }
                        else -> {
                            // Returns the choices stored for the prior NEEDS_INPUT turn.
                            chatRepository.getTurnChoices(priorTurn.id)
                        }
                    }
                }
            },
            summaries = ladder,
            evidence =
                PriorEvidence(
                    CitationAnchorVerifier(
                        documents.unitRepository,
                        versions,
                    ),
                    guard,
                    dater,
                ),
            planner = ModelTurnPlanner(config.turnPlanner),
            plannerProvider = edge.plannerProvider,
            digestScope = { request, aboutVersions ->
                val ids = request.manifest.entries.map { it.brainId }.distinct()
                PlannerScopeFacts(
                    DigestScopeSummary(
                        brains = ids.mapNotNull { brainRepository.getBrain(it)?.name },
                        documents = request.manifest.size,
                        languages = documents.repository.languageMix(ids),
                    ),
                    citedLanguages = documents.repository.versionLanguages(aboutVersions),
                )
            },
            literals = intents::literals,
            directedSearch = { runState ->
                KnowledgeSearchDirectedSearch(KnowledgeSearchTool(ports) { runState.knowledge })
            },
            mixedRetrieval = { scope, query -> evidence.retrieve(EvidenceRequest(scope, query)) },
            labelsAllowed = labelsAllowed,
            // A span is readable when the direct reader finds it or reports it unreadable.
            spanReadabilityCheck = { entry, span ->
                val result =
                    documents.directSourceReader.read(
                        DirectReadRequest(
                            documentId = entry.documentId,
                            versionId = entry.documentVersionId,
                            locator = span,
                        ),
                    )
                result is
                    DirectReadResult
                        .Found ||
                    result is
                    DirectReadResult
                        .Unreadable
            },
            temporalContext = temporal.let { caps ->
                val factory = TemporalContextFactory(clock)
                // The same now flag that gates the passage dater. When it is on, the engine
                // receives a lambda that builds a fresh RuntimeTemporal on each call.
                if (caps.now) {
                    {
                        // Combines the factory's current context with the configured
                        // staleAfterMonths threshold; the factory is created once, but current is
                        // read on every invocation.
                        RuntimeTemporal(
                            factory.current(),
                            caps.staleAfterMonths,
                        )
                    }
                } else {
                    // With now off, the engine gets no temporal context at all rather than a
                    // lambda.
                    null
                }
            },
            speed = config.speed,
            retrievalCards =
                StoredDocumentCards(
                    documents.repository,
                    documents.unitRepository,
                    documents.reportRepository,
                    documents.summaries,
                    ports.versions,
                    ports.guard,
                    SummarizeJob
                        .versionFor(documents.embeddingModel.descriptor.id),
                ),
            wholeReader = { runState ->
                val knowledge = KnowledgeTools(ports) { runState.knowledge }
                KnowledgeTools.WholeReader(knowledge::readWhole)
            },
            titlesOf = {
                    versionIds ->
                documents.unitRepository.getTitles(versionIds)
            },
            prompts = prompts,
        )
    // The engine receives only the assembled dependencies. Every repository, guard and reader it
    // uses was built above and is shared for its lifetime.
    return ReActChatEngine(engineDeps)
}
