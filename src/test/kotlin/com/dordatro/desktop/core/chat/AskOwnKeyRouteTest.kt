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
 * Asking over a brain's document on the own-key route: the send use case runs the agent engine,
 * whose model is the own-key provider behind its eligibility gate, streaming from the language
 * model stand-in on 127.0.0.1. The account's eligibility is this test's own answer.
 */
class AskOwnKeyRouteTest {
    private val rig = DocumentRig()
    private val db = rig.db
    private val io = rig.io
    private val clock = rig.clock
    private val documents = rig.repository
    private val structure = rig.structure
    private val versions = VersionLookup { rig.persistence.getVersion(it) }
    private val workspace = rig.workspaceId
    private val standIn = LlmStandIn(apiKey = "sk-test")
    private val epoch = WorkspaceLifecycleEpoch(rig.lock)
    private val chats = SqlDelightChatRepository(
        database = db, workspaceId = workspace.value, clock = clock, ioDispatcher = io, logger = QuietLogger,
        writeLock = rig.lock, syncRecorder = rig.recorder, lifecycleEpoch = epoch,
    )
    private val brain: BrainId = rig.brain("Lease")

    @AfterTest
    fun close() {
        standIn.close()
        rig.close()
    }

    /** Imports the brain's one document. */
    private fun storeDocument() {
        val file = TestFiles.write(rig.root.resolve("in"), "lease.md", "Pets are allowed in the flat with written consent from the landlord.")
        rig.finalStages(rig.importDocuments.importFiles(brain, listOf(file)))
    }

    /** The send use case over the agent engine, its model the gated own-key provider. */
    private suspend fun sendMessage(eligible: Boolean): SendChatMessageUseCase {
        val settings = AIProviderSettings(JsonFileSettingsStore(rig.root.resolve("settings.json"), io, QuietLogger), MemorySecretStore(), io, QuietLogger)
        settings.selectProvider(settings.providers.custom)
        settings.updateEndpoint(standIn.baseUrl, LlmStandIn.DEFAULT_MODEL)
        settings.setApiKey("sk-test")
        val guard = PersonalRouteEligibilityGuard(
            subject = { "person-1" },
            fetch = {
                val now = Instant.now()
                RouteEligibilityAnswer(eligible, null, now, now.plusSeconds(600), setOf(AccountCapability.PERSONAL_OWN_KEY).filter { eligible }.toSet())
            },
            registerDevice = {},
            logger = QuietLogger,
        )
        val provider = EligibilityGatedAgentModelProvider(
            OwnKeyAgentModelProvider(HttpClient(Java), settings, QuietLogger), PersonalRoute.OWN_KEY, workspace, guard,
        )
        val binding = ModelEligibility.ownKeyBinding(standIn.baseUrl, LlmStandIn.DEFAULT_MODEL, parallelToolCalls = false)
        val ports = KnowledgeToolPorts(
            documents = documents, versions = versions, units = structure, locators = structure, reports = structure,
            summaries = SqlDelightSummaryRepository(db, io, QuietLogger, rig.lock),
            reader = RevisionPinnedReader(versions, structure, structure),
            materializer = RawSpanMaterializer(versions, structure),
            unitSearch = SqlDelightUnitSearchService(db, structure, io, ExactSearchConfig()),
            guard = MaterializationGuard(
                object : MaterializationGenerationRepository {
                    override suspend fun snapshot(versionIds: Collection<DocumentVersionId>, capabilities: Collection<MaterializationCapability>) =
                        MaterializationSnapshot(versionIds.flatMap { v -> capabilities.map { (v to it) to GenerationStamp(1, true) } }.toMap())
                },
            ),
            evidence = object : EvidenceService {
                override suspend fun retrieve(request: EvidenceRequest): EvidencePack? = null
            },
            chunks = SqlDelightSearchReadRepository(db, io),
        )
        val catalog = DocumentRepositoryCatalog(documents)
        val metadata = ProductMetadata.CURRENT
        val engine = ReActChatEngine(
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
        val governor = WorkspaceRunGovernor(AgentConcurrencyConfig(), CoroutineScope(SupervisorJob() + Dispatchers.Default), clock, QuietLogger)
        return SendChatMessageUseCase(chats, engine, governor, epoch, QuietLogger)
    }

    private val scope = AgentKnowledgeScope.of(BrainScope.of(listOf(brain)))

    @Test
    fun `a question over the brain is answered from the stand-in, quoting the document, and stored`() = runBlocking {
        storeDocument()
        val events = sendMessage(eligible = true).send(workspace, null, scope, "Are pets allowed in the flat?").toList()
        val accepted = assertIs<SendChatEvent.Accepted>(events.first())
        val completed = events.filterIsInstance<SendChatEvent.Execution>().map { it.event }.filterIsInstance<ChatExecutionEvent.Completed>().single()
        assertTrue(completed.finalText.contains("written consent from the landlord"), completed.finalText)
        val stored = chats.observeMessages(accepted.threadId).first()
        assertEquals(listOf(ChatRole.USER, ChatRole.ASSISTANT), stored.map { it.message.role })
        assertEquals(completed.finalText, stored.last().message.content)
        assertTrue(standIn.requests.isNotEmpty())
    }

    @Test
    fun `an account without the own-key capability is refused before the model is asked`() = runBlocking {
        storeDocument()
        val events = sendMessage(eligible = false).send(workspace, null, scope, "Are pets allowed in the flat?").toList()
        val failed = events.filterIsInstance<SendChatEvent.Execution>().map { it.event }.filterIsInstance<ChatExecutionEvent.Failed>().single()
        val error = assertIs<ChatExecutionError.AIFailed>(failed.error).error
        assertEquals(AIError.PersonalRouteNotEligible(RouteDenial.PLAN_REQUIRED), error)
        assertEquals(emptyList(), standIn.requests)
    }
}
