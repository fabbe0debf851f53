/*
 * Runs whole agent turns through ReActChatEngine against a real SQLite workspace that holds one
 * brain with one markdown document, with the model scripted as a function of each request it
 * receives. storeDocument writes the brain, document, version, chunk and paragraph unit, and
 * returns the recomputed source revision, which request pins in the source manifest. engine wires
 * the knowledge tools to that same database and stubs everything else: preflight always eligible,
 * evidence always absent, every version materialized, fixed citation ranges and brain names. Each
 * test must call storeDocument before running the engine, because the tools read the stored rows.
 * Assertions then inspect the collected run signals: the terminal outcome, progress events and
 * timings.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.finalize.AgentFinalizer
import com.dordatro.desktop.core.agent.finalize.BrainNames
import com.dordatro.desktop.core.agent.finalize.CitationRanges
import com.dordatro.desktop.core.agent.finalize.LinkPolicy
import com.dordatro.desktop.core.agent.ledger.ProductAuthorityVersions
import com.dordatro.desktop.core.agent.tools.knowledge.KnowledgeToolPorts
import com.dordatro.desktop.core.agent.tools.knowledge.KnowledgeTools
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.agent.AgentMessage
import com.dordatro.desktop.core.ai.agent.AgentModelEvent
import com.dordatro.desktop.core.ai.agent.AgentModelProvider
import com.dordatro.desktop.core.ai.agent.AgentModelRequest
import com.dordatro.desktop.core.ai.agent.FinishReason
import com.dordatro.desktop.core.ai.agent.ModelBinding
import com.dordatro.desktop.core.ai.agent.ModelCapabilities
import com.dordatro.desktop.core.ai.agent.ToolCall
import com.dordatro.desktop.core.ai.agent.ToolChoice
import com.dordatro.desktop.core.ai.agent.TokenizerBound
import com.dordatro.desktop.core.chat.AgentRunOutcome
import com.dordatro.desktop.core.chat.AgentRunSignal
import com.dordatro.desktop.core.chat.ChatExecutionEvent
import com.dordatro.desktop.core.chat.ChatExecutionRequest
import com.dordatro.desktop.core.chat.EvidenceRequest
import com.dordatro.desktop.core.chat.EvidenceService
import com.dordatro.desktop.core.data.document.SqlDelightDocumentRepository
import com.dordatro.desktop.core.data.document.SqlDelightImportPersistence
import com.dordatro.desktop.core.data.document.SqlDelightSearchReadRepository
import com.dordatro.desktop.core.data.knowledge.SourceRevisionWriter
import com.dordatro.desktop.core.data.knowledge.SqlDelightStructureRepository
import com.dordatro.desktop.core.data.knowledge.SqlDelightSummaryRepository
import com.dordatro.desktop.core.data.sync.SyncMutationRecorder
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.database.openWorkspace
import com.dordatro.desktop.core.domain.chat.AgentKnowledgeScope
import com.dordatro.desktop.core.domain.chat.BrainScope
import com.dordatro.desktop.core.domain.chat.SourceManifest
import com.dordatro.desktop.core.domain.chat.SourceManifestEntry
import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.document.DocumentChunk
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.domain.document.DocumentVersion
import com.dordatro.desktop.core.domain.document.SourceAnchor
import com.dordatro.desktop.core.domain.document.SourceBlock
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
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
import com.dordatro.desktop.core.knowledge.revision.MaterializationGenerationRepository
import com.dordatro.desktop.core.knowledge.revision.MaterializationCapability
import com.dordatro.desktop.core.knowledge.revision.MaterializationGuard
import com.dordatro.desktop.core.knowledge.revision.MaterializationSnapshot
import com.dordatro.desktop.core.logging.StepTimings
import com.dordatro.desktop.core.product.ProductFactFinalizer
import com.dordatro.desktop.core.product.ProductMetadata
import com.dordatro.desktop.core.product.RuntimeFactInputs
import com.dordatro.desktop.core.product.RuntimeFactsProvider
import com.dordatro.desktop.core.search.assemble.SourceRange
import com.dordatro.desktop.core.search.evidence.EvidencePack
import com.dordatro.desktop.core.search.intent.ReferenceResolver
import com.dordatro.desktop.core.search.intent.ScopedDocument
import com.dordatro.desktop.core.search.unit.RawSpanMaterializer
import com.dordatro.desktop.core.search.unit.RevisionPinnedReader
import com.dordatro.desktop.core.search.unit.SqlDelightUnitSearchService
import com.dordatro.desktop.core.search.unit.VersionLookup
import com.dordatro.desktop.core.settings.AgentConfig
import com.dordatro.desktop.core.settings.ExactSearchConfig
import com.dordatro.desktop.core.settings.IntentsConfig
import java.nio.file.Files
import java.time.Clock
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * A turn over a brain's document through the engine: the knowledge tools read the stored
 * document, the finish is mapped to its passages, and the answer comes back with its citation.
 * The model is one lambda over the request behind the project's [AgentModelProvider].
 */
class ReActChatEngineTest {
    /**
     * Each test instance opens its own workspace file under a fresh temporary directory, so no
     * rows are shared between tests; close releases the handle after each test.
     */
    private val handle = openWorkspace(Files.createTempDirectory("agent").resolve("workspace_ws1.sqlite"))
    private val db = handle.database
    private val t0 = Instant.parse("2024-03-01T10:00:00Z")
    /**
     * Every sync mutation is dropped, so the repositories below write only to the local database.
     */
    private val recorder = object : SyncMutationRecorder {
        override fun recordInCurrentTransaction(mutation: LocalSyncMutation) = Unit
    }
    private val persistence = SqlDelightImportPersistence(db, Clock.systemUTC(), Dispatchers.IO, QuietLogger, handle.writeLock, recorder)
    private val documents = SqlDelightDocumentRepository(db, Dispatchers.IO, QuietLogger, handle.writeLock, recorder)
    private val structure = SqlDelightStructureRepository(db, Dispatchers.IO)
    /**
     * Resolves a version id through the import persistence; the tool ports' version lookup, reader
     * and materializer all share it, so they see the same stored version.
     */
    private val versions = VersionLookup { persistence.getVersion(it) }

    /**
     * These ids tie together the document, chunk, unit, scoped document and manifest entry, and
     * the citation assertions compare against them.
     */
    private val brain = BrainId("b1")
    private val docId = DocumentId("d1")
    private val versionId = DocumentVersionId("v1")
    private val unitId = UnitId("u1")
    /**
     * The same text is the chunk body, the unit body and the scripted answer, and its length sizes
     * the version, the chunk and the unit.
     */
    private val text = "Invoice 42 is due in May."

    /**
     * Returned by preflight as the eligible binding for every run; it declares native tool use and
     * parallel tool calls.
     */
    private val binding = ModelBinding(
        route = AiRoute.OWN_KEY, endpointIdentity = "https://models.example", modelId = "m1",
        catalogRevision = null, adapterVersion = 1, protocolVersion = 1,
        capabilities = ModelCapabilities(nativeToolUse = true, parallelToolCalls = true, strictFinishSchema = false),
        maxInputTokens = 200_000, maxOutputTokens = 16_384, tokenizer = TokenizerBound.CONSERVATIVE_DEFAULT,
        pricing = null, policyHash = null, upstreamLabel = null,
    )

    /**
     * Runs after each test so the workspace file is not left open.
     */
    @AfterTest
    fun close() = handle.close()

    /** Stores the brain's one document and returns its stamped source revision. */
    private suspend fun storeDocument(): String {
        // The brain row is inserted before the document that names it, with the display name
        // "Brain" that the BrainNames stub also returns.
        db.brainQueries.insertBrain(brain.value, "Brain", false, t0, t0, null)
        // The document starts in Importing status; persistCanonicalContent then supplies its
        // version, chunks and structure.
        persistence.createImportingDocument(Document(docId, brain, "invoice.md", "text/markdown", "md", null, DocumentStatus.Importing, t0, t0))
        val version = DocumentVersion(versionId, docId, "sha", text.length.toLong(), "files/v1.md", "markdown", 1, t0)
        val anchor = SourceAnchor.MarkdownAnchor(1, 1)
        // One chunk covers the whole text from offset 0, under the heading path "Invoices", with
        // the same markdown anchor as both start and end.
        val chunk = DocumentChunk(DocumentChunkId("c1"), docId, versionId, brain, 0, text, listOf("Invoices"), anchor, anchor, text.length)
        // A single PARAGRAPH unit holds the same text; the ChunkUnitLink below ties chunk c1 to
        // unit u1 at position 0, which is how read content reaches the unit that is later cited.
        val unit = AddressableUnit(unitId, brain, docId, versionId, UnitType.PARAGRAPH, null, 0, null, null, null, 0, text,
            ExtractionMethod.NATIVE, false, text.length, "hash-u1")
        persistence.persistCanonicalContent(
            version, text, CanonicalDocument(listOf(SourceBlock(text, anchor, listOf("Invoices")))), listOf(chunk),
            VersionStructure(listOf(unit), emptyList(), ExtractionReport(versionId, null, 0, 0, 0, 0, 1, emptyList())),
            listOf(ChunkUnitLink(chunk.id, unit.id, 0)),
        )
        // The source revision is recomputed inside a transaction after the content is stored; the
        // non-null assertion fails the test if none is produced, and the returned value goes into
        // the manifest so the request's revision matches the stored one.
        return db.transactionWithResult { SourceRevisionWriter(db).recomputeInCurrentTransaction(versionId) }!!
    }

    /**
     * By default the engine scopes the single stored document as invoice.md; the clarification
     * test passes two scoped documents that share the stem "invoice".
     */
    private fun engine(model: AgentModelProvider, scoped: List<ScopedDocument> = listOf(ScopedDocument(docId, brain, versionId, "invoice.md"))): ReActChatEngine {
        val ports = KnowledgeToolPorts(
            documents = documents,
            versions = versions,
            units = structure,
            locators = structure,
            reports = structure,
            summaries = SqlDelightSummaryRepository(db, Dispatchers.IO, QuietLogger, handle.writeLock),
            reader = RevisionPinnedReader(versions, structure, structure),
            materializer = RawSpanMaterializer(versions, structure),
            unitSearch = SqlDelightUnitSearchService(db, structure, Dispatchers.IO, ExactSearchConfig()),
            // Every stored version counts as fully materialized.
            guard = MaterializationGuard(
                object : MaterializationGenerationRepository {
                    // Stamps every requested version and capability pair with GenerationStamp(1,
                    // true); for example, one version and two capabilities give a map of two
                    // entries.
                    override suspend fun snapshot(versionIds: Collection<DocumentVersionId>, capabilities: Collection<MaterializationCapability>) =
                        MaterializationSnapshot(versionIds.flatMap { v -> capabilities.map { (v to it) to GenerationStamp(1, true) } }.toMap())
                },
            ),
            evidence = object : EvidenceService {
                // Evidence retrieval always returns null.
                override suspend fun retrieve(request: EvidenceRequest): EvidencePack? = null
            },
            chunks = SqlDelightSearchReadRepository(db, Dispatchers.IO),
        )
        // One metadata instance feeds the facts provider, the authority version and the product
        // fact finalizer, so all three agree.
        val metadata = ProductMetadata.CURRENT
        // candidates returns the scoped list whatever the request, tools are rebuilt from each
        // state's knowledge, and lifecycleEpoch is fixed at 7, which the first test reads back as
        // the answer's precondition epoch.
        return ReActChatEngine(
            ReActEngineDependencies(
                workspaceId = WorkspaceId("ws1"),
                config = AgentConfig(),
                provider = model,
                preflight = { ModelPreflight.Eligible(binding) },
                candidates = { scoped },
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
                        // Every brain resolves to "Brain", the same name the brain row was stored
                        // with.
                        override suspend fun of(ids: Collection<BrainId>) = ids.associateWith { "Brain" }
                    },
                ),
                pseudonymizer = { null },
                leafPermits = LeafPermits.UNBOUNDED,
                lifecycleEpoch = { 7L },
                clock = Clock.systemUTC(),
                diagnostics = AgentDiagnosticsFactory.logging(QuietLogger),
            ),
        )
    }

    /**
     * Builds one turn's request for the single brain; by default the manifest has one entry
     * pinning the stored document at the given revision.
     */
    private fun request(
        revision: String,
        question: String = "When is invoice 42 due?",
        entries: List<SourceManifestEntry> = listOf(SourceManifestEntry(brain, docId, versionId, revision)),
    ) = ChatExecutionRequest(
        turnId = ChatTurnId("t1"),
        threadId = ChatThreadId("th1"),
        question = question,
        scope = BrainScope.of(listOf(brain)),
        recentHistory = emptyList(),
        agentScope = AgentKnowledgeScope.of(BrainScope.of(listOf(brain))),
        manifest = SourceManifest(entries),
    )

    /** The enum values the offered map tool allows under [path] (rows item property). */
    private fun mapEnum(request: AgentModelRequest, property: String): List<String> {
        // Walks the schema of the only offered tool down
        // properties.rows.items.properties.<property>; single() fails when more than one tool is
        // offered, so this is only valid on the forced map turn.
        val rows = request.tools.single().parameters["properties"]!!.jsonObject["rows"]!!.jsonObject["items"]!!.jsonObject
        val field = rows["properties"]!!.jsonObject[property]!!.jsonObject
        // The enum sits directly on a scalar field, or on the items of an array field such as the
        // support labels, so both places are tried and the non-null assertion fails if neither has
        // one.
        val values = (field["enum"] ?: field["items"]?.jsonObject?.get("enum"))!!.jsonArray
        return values.map { it.jsonPrimitive.content }
    }

    /**
     * Wraps one tool call as a completed TOOL_CALLS event with the call id "c_" plus the tool name
     * and the arguments serialized as a JSON string.
     */
    private fun call(name: String, arguments: JsonObject) =
        AgentModelEvent.Completed(FinishReason.TOOL_CALLS, "", listOf(ToolCall("c_$name", name, arguments.toString())), null)

    @Test
    fun `a turn over a brain's document reads it, finishes and is answered with its citation`() = runBlocking {
        // The document must be stored before the model is built, because the revision pins the
        // manifest and the read tool needs the rows.
        val revision = storeDocument()
        // The scripted model answers by the shape of each request: the forced map turn first, then
        // a read while no tool result exists yet, and otherwise a finish.
        val model = object : AgentModelProvider {
            override fun stream(request: AgentModelRequest) = flowOf(
                when {
                    // When the loop forces agent.map_supports, the reply maps every offered unit
                    // to every allowed support label, read back from the tool's own schema.
                    request.toolChoice == ToolChoice.Function("agent.map_supports") -> call(
                        "agent.map_supports",
                        buildJsonObject {
                            val labels = mapEnum(request, "support")
                            putJsonArray("rows") {
                                mapEnum(request, "unit").forEach { unit ->
                                    add(buildJsonObject { put("unit", unit); put("support", buildJsonArray { labels.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } }) })
                                }
                            }
                        },
                    )
                    // The first decision turn has no tool results yet, so it reads the whole of
                    // source src_1; once the read's result is in the transcript, the model
                    // finishes.
                    request.messages.none { it is AgentMessage.ToolResult } -> call(
                        "knowledge.read_source",
                        buildJsonObject { put("source", "src_1"); put("target", "WHOLE") },
                    )
                    else -> call(
                        "agent.finish_answer",
                        buildJsonObject { put("status", "ANSWERED"); put("answerMarkdown", "Invoice 42 is due in May.") },
                    )
                },
            )
        }
        // run yields a flow of signals; toList collects all of them until the run ends.
        val signals = engine(model).run(request(revision)).toList()
        // The last signal must be terminal, and its outcome must be an accepted answer; the
        // outcome's text is the failure message if not.
        val outcome = assertIs<AgentRunSignal.Terminal>(signals.last()).outcome
        val answer = assertIs<AgentRunOutcome.AcceptedAnswerReady>(outcome, outcome.toString())
        // The finished answer text comes back with the citation label [S1] appended.
        assertEquals("Invoice 42 is due in May. [S1]", answer.payload.content)
        val citation = answer.payload.citations.single()
        assertEquals(docId, citation.source.documentId)
        // The unit ids are deduplicated, so however many anchors the citation has, they all point
        // at the one stored unit.
        assertEquals(listOf(unitId), citation.anchors.map { it.unitId }.distinct())
        assertEquals(7L, answer.preconditions.epoch)
        val progress = signals.filterIsInstance<AgentRunSignal.Progress>().map { it.event }
        // The read_source call is reported to the user as a capability named "Read source".
        assertTrue(progress.any { it is ChatExecutionEvent.CapabilityStarted && it.displayName == "Read source" }, progress.toString())
        // A timings signal is emitted somewhere in the run.
        assertTrue(signals.any { it is AgentRunSignal.Timings })
    }

    @Test
    fun `a name two sources share offers a choice set, and a NEEDS_INPUT finish asks the user to choose`() = runBlocking {
        val revision = storeDocument()
        // The second scoped document has no stored rows and a manifest revision of "r2"; it exists
        // only so that two scoped names share the stem "invoice".
        val other = ScopedDocument(DocumentId("d2"), brain, DocumentVersionId("v2"), "invoice.pdf")
        val model = object : AgentModelProvider {
            override fun stream(request: AgentModelRequest): kotlinx.coroutines.flow.Flow<AgentModelEvent> {
                // The model searches the joined system text for "clarification choice set
                // <handle>:" and echoes that handle; if none is found it sends "none".
                val runtime = request.system.joinToString("\n") { it.text }
                val handle = Regex("clarification choice set (\\S+):").find(runtime)?.groupValues?.get(1) ?: "none"
                return flowOf(
                    call(
                        "agent.finish_answer",
                        buildJsonObject {
                            // NEEDS_INPUT together with the choice set handle asks for a
                            // clarification rather than an answer.
                            put("status", "NEEDS_INPUT")
                            put("answerMarkdown", "Which invoice do you mean?")
                            put("clarificationChoiceSetHandle", handle)
                        },
                    ),
                )
            }
        }
        // Both documents appear in the manifest, in the same order as the scoped list.
        val entries = listOf(
            SourceManifestEntry(brain, docId, versionId, revision),
            SourceManifestEntry(brain, other.documentId, other.versionId, "r2"),
        )
        // The question quotes "invoice", the stem both scoped file names share.
        val signals = engine(model, listOf(ScopedDocument(docId, brain, versionId, "invoice.md"), other))
            .run(request(revision, "What does \"invoice\" say about payment?", entries)).toList()
        val outcome = assertIs<AgentRunSignal.Terminal>(signals.last()).outcome
        val clarification = assertIs<AgentRunOutcome.AcceptedClarificationReady>(outcome, outcome.toString())
        assertEquals("Which invoice do you mean?", clarification.payload.content)
        // The choices come back in scoped order, md before pdf, each carrying its own version id.
        assertEquals(listOf("invoice.md", "invoice.pdf"), clarification.payload.choices.map { it.displaySnapshot })
        assertEquals(listOf(versionId, other.versionId), clarification.payload.choices.map { it.documentVersionId })
    }
}
