package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.agent.AgentDiagnosticsFactory
import com.dordatro.desktop.core.agent.LeafPermits
import com.dordatro.desktop.core.agent.ModelPreflight
import com.dordatro.desktop.core.agent.ReActChatEngine
import com.dordatro.desktop.core.agent.ReActEngineDependencies
import com.dordatro.desktop.core.agent.finalize.AgentFinalizer
import com.dordatro.desktop.core.agent.finalize.BrainNames
import com.dordatro.desktop.core.agent.finalize.CitationRanges
import com.dordatro.desktop.core.agent.finalize.LinkPolicy
import com.dordatro.desktop.core.agent.ledger.ProductAuthorityVersions
import com.dordatro.desktop.core.agent.tools.knowledge.KnowledgeToolPorts
import com.dordatro.desktop.core.agent.tools.knowledge.KnowledgeTools
import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.AIProviderSettings
import com.dordatro.desktop.core.ai.agent.AgentModelProvider
import com.dordatro.desktop.core.ai.agent.ModelBinding
import com.dordatro.desktop.core.ai.agent.ModelEligibility
import com.dordatro.desktop.core.ai.agent.OwnKeyAgentModelProvider
import com.dordatro.desktop.core.ai.eligibility.EligibilityGatedAgentModelProvider
import com.dordatro.desktop.core.ai.eligibility.PersonalRoute
import com.dordatro.desktop.core.ai.eligibility.PersonalRouteEligibilityGuard
import com.dordatro.desktop.core.ai.eligibility.RouteDenial
import com.dordatro.desktop.core.billing.AccountCapability
import com.dordatro.desktop.core.billing.RouteEligibilityAnswer
import com.dordatro.desktop.core.data.chat.SqlDelightChatRepository
import com.dordatro.desktop.core.data.document.SqlDelightDocumentRepository
import com.dordatro.desktop.core.data.document.SqlDelightImportPersistence
import com.dordatro.desktop.core.data.document.SqlDelightSearchReadRepository
import com.dordatro.desktop.core.data.knowledge.SourceRevisionWriter
import com.dordatro.desktop.core.data.knowledge.SqlDelightStructureRepository
import com.dordatro.desktop.core.data.knowledge.SqlDelightSummaryRepository
import com.dordatro.desktop.core.data.sync.SyncMutationRecorder
import com.dordatro.desktop.core.database.MemorySecretStore
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.ingestion.DocumentRig
import com.dordatro.desktop.core.ingestion.TestFiles
import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.chat.BrainScope
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.document.DocumentChunk
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.domain.document.DocumentVersion
import com.dordatro.desktop.core.domain.document.SourceAnchor
import com.dordatro.desktop.core.domain.document.SourceBlock
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.UnitId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit
import com.dordatro.desktop.core.domain.knowledge.ChunkUnitLink
import com.dordatro.desktop.core.domain.knowledge.ExtractionMethod
import com.dordatro.desktop.core.domain.knowledge.ExtractionReport
import com.dordatro.desktop.core.domain.knowledge.UnitType
import com.dordatro.desktop.core.domain.knowledge.VersionStructure
import com.dordatro.desktop.core.domain.sync.LocalSyncMutation
import com.dordatro.desktop.core.knowledge.revision.GenerationStamp
import com.dordatro.desktop.core.knowledge.revision.MaterializationCapability
import com.dordatro.desktop.core.knowledge.revision.MaterializationGenerationRepository
import com.dordatro.desktop.core.knowledge.revision.MaterializationGuard
import com.dordatro.desktop.core.knowledge.revision.MaterializationSnapshot
import com.dordatro.desktop.core.product.ProductFactFinalizer
import com.dordatro.desktop.core.product.ProductMetadata
import com.dordatro.desktop.core.product.RuntimeFactInputs
import com.dordatro.desktop.core.product.RuntimeFactsProvider
import com.dordatro.desktop.core.search.assemble.SourceRange
import com.dordatro.desktop.core.search.evidence.EvidencePack
import com.dordatro.desktop.core.search.intent.ReferenceResolver
import com.dordatro.desktop.core.search.unit.RawSpanMaterializer
import com.dordatro.desktop.core.search.unit.RevisionPinnedReader
import com.dordatro.desktop.core.search.unit.SqlDelightUnitSearchService
import com.dordatro.desktop.core.search.unit.VersionLookup
import com.dordatro.desktop.core.settings.AgentConcurrencyConfig
import com.dordatro.desktop.core.settings.AgentConfig
import com.dordatro.desktop.core.settings.ExactSearchConfig
import com.dordatro.desktop.core.settings.IntentsConfig
import com.dordatro.desktop.core.settings.JsonFileSettingsStore
import com.dordatro.stubs.llm.LlmStandIn
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import java.nio.file.Files
import java.time.Clock
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

/**
 * A temp workspace with one brain ("Lease"), its chat storage, and the Ask side's send use case as
 * app/composition's ChatComponents wires it: the agent engine whose model is the own-key provider
 * behind its eligibility gate, streaming from the language-model stand-in started here on
 * 127.0.0.1. Eligibility is the caller's own answer ([eligible]).
 */
internal class AskRig(
    /** Milliseconds the stand-in waits between streamed chunks. */
    chunkDelayMillis: Long = 0,
    /** The account's answer to "may this person use their own key?". */
    var eligible: Boolean = true,
) : AutoCloseable {
    val rig = DocumentRig()
    val db = rig.db
    val io = rig.io
    val clock = rig.clock
    val documents = rig.repository
    val structure = rig.structure
    /**
     * Adapts the persistence layer's getVersion to the VersionLookup interface used by the
     * readers, the materializer and the knowledge tools.
     */
    val versions = VersionLookup { rig.persistence.getVersion(it) }
    val workspace = rig.workspaceId
    val standIn = LlmStandIn(apiKey = "sk-test", chunkDelayMillis = chunkDelayMillis)
    /**
     * One epoch serves the chat repository, the agent engine's lifecycle, the send use case's run
     * lane, and the local route test's generation reader.
     */
    val epoch = WorkspaceLifecycleEpoch(rig.lock)
    /**
     * Chat writes go through the rig's sync-mutation lock and recorder, like the other
     * repositories built on this workspace.
     */
    val chats = SqlDelightChatRepository(
        database = db, workspaceId = workspace.value, clock = clock, ioDispatcher = io, logger = QuietLogger,
        syncMutationGate = rig.lock, syncMutationRecorder = rig.recorder, lifecycleEpoch = epoch,
    )
    val brain: BrainId = rig.brain("Lease")
    /**
     * The settings file lives in the temp root and is shared by the provider settings and by any
     * route resolver a test builds on top of it.
     */
    val settingsStore = JsonFileSettingsStore(rig.root.resolve("settings.json"), io, QuietLogger)
    val providerSettings = AIProviderSettings(settingsStore, MemorySecretStore(), io, QuietLogger)
    /**
     * The governor runs on its own supervisor scope on Dispatchers.Default, which close() ends.
     */
    val governor = WorkspaceRunGovernor(AgentConcurrencyConfig(), CoroutineScope(SupervisorJob() + Dispatchers.Default), clock, QuietLogger)
    /**
     * The scope covers only the Lease brain, so every question is asked over the documents
     * imported by storeDocument.
     */
    val scope = AgentKnowledgeScope.of(BrainScope.of(listOf(brain)))

    /** Imports one document into the brain. */
    fun storeDocument(name: String = "lease.md", text: String = "Pets are allowed in the flat with written consent from the landlord.") {
        // The file is written under the root's "in" folder, then imported into the brain and run
        // through the final stages, so it can be searched before a test asks its question.
        val file = TestFiles.write(rig.root.resolve("in"), name, text)
        rig.finalStages(rig.importDocuments.importFiles(brain, listOf(file)))
    }

    /** Points the own-key provider at the stand-in. */
    suspend fun configureOwnKey() {
        providerSettings.selectProvider(providerSettings.providers.custom)
        providerSettings.updateEndpoint(standIn.baseUrl, LlmStandIn.DEFAULT_MODEL)
        providerSettings.setApiKey("sk-test")
    }

    /**
     * The guard builds a new answer on each fetch from the current eligible flag, valid for 600
     * seconds from that moment. With eligible true, the answer grants both PERSONAL_OWN_KEY and
     * PERSONAL_LOCAL_AI. With false, the filter removes both and the answer is ineligible with an
     * empty capability set.
     */
    val guard = PersonalRouteEligibilityGuard(
        subject = { "person-1" },
        fetch = {
            val now = Instant.now()
            RouteEligibilityAnswer(eligible, null, now, now.plusSeconds(600), setOf(AccountCapability.PERSONAL_OWN_KEY, AccountCapability.PERSONAL_LOCAL_AI).filter { eligible }.toSet())
        },
        registerDevice = {},
        logger = QuietLogger,
    )

    /** The own-key provider behind its eligibility gate. */
    fun ownKeyProvider(): AgentModelProvider = EligibilityGatedAgentModelProvider(
        OwnKeyAgentModelProvider(HttpClient(Java), providerSettings, QuietLogger), PersonalRoute.OWN_KEY, workspace, guard,
    )

    /** The agent engine over the brain's documents, its model [provider] under [binding] (by default the gated own-key provider). */
    fun agentEngine(
        provider: AgentModelProvider = ownKeyProvider(),
        binding: ModelBinding = ModelEligibility.ownKeyBinding(standIn.baseUrl, LlmStandIn.DEFAULT_MODEL, parallelToolCalls = false),
    ): ReActChatEngine {
        // The ports read the rig's stored documents and structure. The materialization guard
        // always reports generation 1 with the true flag, and the evidence service returns no
        // pack, so the tools work only through the direct readers and searches.
        val ports = KnowledgeToolPorts(
            documents = documents, versions = versions, units = structure, locators = structure, reports = structure,
            summaries = SqlDelightSummaryRepository(db, io, QuietLogger, rig.lock),
            reader = RevisionPinnedReader(versions, structure, structure),
            materializer = RawSpanMaterializer(versions, structure),
            unitSearch = SqlDelightUnitSearchService(db, structure, io, ExactSearchConfig()),
            guard = MaterializationGuard(
                object : MaterializationGenerationRepository {
                    // Every version and capability pair gets its own entry: for example, two
                    // versions and one capability give two stamps.
                    override suspend fun snapshot(versionIds: Collection<DocumentVersionId>, capabilities: Collection<MaterializationCapability>) =
                        MaterializationSnapshot(versionIds.flatMap { v -> capabilities.map { (v to it) to GenerationStamp(1, true) } }.toMap())
                },
            ),
            evidence = object : EvidenceService {
                override suspend fun retrieve(request: EvidenceRequest): EvidencePack? = null
            },
            chunks = SqlDelightSearchReadRepository(db, io),
        )
        // The catalog supplies the ready documents that the candidates step filters by the run's
        // manifest.
        val catalog = DocumentRepositoryCatalog(documents)
        // The same metadata feeds the runtime facts, the authority version and the product-fact
        // finalizer, so all three agree.
        val metadata = ProductMetadata.CURRENT
        // Preflight is always Eligible with the given binding, so refusal on this engine comes
        // from the gated provider. The candidates step keeps ready documents from the manifest's
        // brains whose version id is pinned in the manifest. Runtime inputs are fixed to Linux
        // with nothing else set, there is no pseudonymizer, and leaf permits are unbounded.
        return ReActChatEngine(
            ReActEngineDependencies(
                workspaceId = workspace,
                config = AgentConfig(),
                provider = provider,
                preflight = { ModelPreflight.Eligible(binding) },
                candidates = { manifest ->
                    val pinned = manifest.entries.map { it.documentVersionId }.toSet()
                    catalog.readyDocuments(BrainScope.of(manifest.entries.map { it.brainId }.distinct())).filter { it.versionId in pinned }
                },
                resolver = ReferenceResolver(IntentsConfig()),
                tools = { state -> KnowledgeTools(ports) { state.knowledge }.descriptors() },
                facts = RuntimeFactsProvider(metadata),
                runtimeInputs = { RuntimeFactInputs(null, "Linux", false, null, null, null, null, emptyList(), emptyMap()) },
                productDataAuthorityVersion = ProductAuthorityVersions(metadata.metadataVersion, null),
                productFacts = ProductFactFinalizer(metadata),
                finalizer = AgentFinalizer(
                    policy = LinkPolicy.allowListed(emptyList()),
                    ranges = object : CitationRanges {
                        override suspend fun of(unitIds: Collection<UnitId>) = unitIds.associateWith { SourceRange.MarkdownLines(1, 1) }
                    },
                    brainNames = object : BrainNames {
                        // Every brain id is given the name Lease, which matches the only brain the
                        // rig creates.
                        override suspend fun of(ids: Collection<BrainId>) = ids.associateWith { "Lease" }
                    },
                ),
                pseudonymizer = { null },
                leafPermits = LeafPermits.UNBOUNDED,
                lifecycleEpoch = epoch::current,
                clock = clock,
                diagnostics = AgentDiagnosticsFactory.logging(QuietLogger),
            ),
        )
    }

    /** The send use case, as ChatComponents builds it: repository, engine, governor, epoch as run lane. */
    fun sendMessage(engine: AgentRunEngine = agentEngine()): SendChatMessageUseCase =
        SendChatMessageUseCase(chatRepository = chats, engine = engine, runGovernor = governor, runLane = epoch, logger = QuietLogger)

    override fun close() {
        governor.close()
        standIn.close()
        rig.close()
    }
}
