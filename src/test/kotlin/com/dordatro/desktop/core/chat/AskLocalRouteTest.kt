package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.WorkspaceAiConfigurationResolver
import com.dordatro.desktop.core.ai.eligibility.EligibilityGatedAIProvider
import com.dordatro.desktop.core.ai.eligibility.PersonalRoute
import com.dordatro.desktop.core.ai.eligibility.RouteDenial
import com.dordatro.desktop.core.ai.local.EngineEndpoint
import com.dordatro.desktop.core.ai.local.EngineSession
import com.dordatro.desktop.core.ai.local.LocalAIProvider
import com.dordatro.desktop.core.ai.local.LocalEngineAccess
import com.dordatro.desktop.core.ai.local.LocalGenerationStats
import com.dordatro.desktop.core.ai.local.LocalModelId
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.domain.chat.ChatConfig
import com.dordatro.desktop.core.domain.workspace.WorkspaceType
import com.dordatro.desktop.core.platform.ProcessMemoryProbe
import com.dordatro.desktop.core.search.evidence.EvidenceAssembler
import com.dordatro.desktop.core.search.evidence.RetrievalPlanner
import com.dordatro.desktop.core.search.intent.IntentRouter
import com.dordatro.desktop.core.search.intent.ReferenceResolver
import com.dordatro.desktop.core.search.unit.DefaultDirectSourceReader
import com.dordatro.desktop.core.search.unit.SqlDelightUnitSearchService
import com.dordatro.desktop.core.data.knowledge.SqlDelightSummaryRepository
import com.dordatro.desktop.core.settings.DirectReadConfig
import com.dordatro.desktop.core.settings.ExactSearchConfig
import com.dordatro.desktop.core.settings.IntentsConfig
import com.dordatro.desktop.core.settings.LocalLlmConfig
import com.dordatro.desktop.core.settings.SummariesConfig
import com.dordatro.stubs.llm.LlmStandIn
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.sync.Mutex

/**
 * Asking on the local route: with Local chosen, the route-selecting engine hands the question to
 * the grounded engine, which retrieves the evidence from the workspace's search and streams the
 * answer from the local model, here the language-model stand-in in the place of the local server.
 * The local route's eligibility is this test's own answer.
 */
class AskLocalRouteTest {
    private val ask = AskRig()

    @AfterTest
    fun close() = ask.close()

    /** The local engine: the stand-in takes the local server's place. */
    private val engineAccess = object : LocalEngineAccess {
        override suspend fun ensureEngineRunning() = EngineSession(
            EngineEndpoint(ask.standIn.baseUrl, "sk-test"), LocalModelId(LlmStandIn.DEFAULT_MODEL), ProcessHandle.current().pid(), 0, null,
        )

        // A fresh lock for each test instance, so no other test can hold it while a generation
        // waits on it.
        override val generationLock = Mutex()

        override fun reportEngineFailure() = Unit

        override fun recordGeneration(stats: LocalGenerationStats) = Unit
    }

    /** The send use case as ChatComponents wires it when a local provider is present. */
    private fun sendMessage(): SendChatMessageUseCase {
        val rig = ask.rig
        val scoped = SearchServiceScopedAdapter(rig.search, rig.brains, QuietLogger)
        // Evidence comes from the rig's own hybrid search, direct reads, unit search and summaries
        // over the stored document, and the assembled context is capped at ChatConfig's default
        // maximum characters.
        val evidence = DefaultEvidenceService(
            references = ReferenceResolver(IntentsConfig()),
            router = IntentRouter(IntentsConfig()),
            planner = RetrievalPlanner(
                hybrid = ScopedSearchEvidenceSource(scoped),
                reader = DefaultDirectSourceReader(rig.repository, ask.structure, ask.structure, DirectReadConfig()),
                unitSearch = SqlDelightUnitSearchService(ask.db, ask.structure, ask.io, ExactSearchConfig()),
                reports = ask.structure,
                assembler = EvidenceAssembler(ask.structure, ask.structure, ChatConfig.default.maxContextCharacters),
                summaries = SqlDelightSummaryRepository(ask.db, ask.io, QuietLogger, rig.lock),
                units = ask.structure,
                summariesConfig = SummariesConfig(),
            ),
            catalog = DocumentRepositoryCatalog(rig.repository),
            restriction = rig.brains,
            logger = QuietLogger,
        )
        val local = EligibilityGatedAIProvider(
            LocalAIProvider(engineAccess, LocalLlmConfig(), object : ProcessMemoryProbe {
                override fun residentSetBytes(pid: Long): Long? = null
            }, HttpClient(Java), ask.io, QuietLogger),
            PersonalRoute.LOCAL, ask.workspace, ask.guard,
        )
        // The resolver is fixed to a personal workspace with no registration, no server and a
        // ready local model, so the only input these tests change is the route that chooseLocal
        // writes.
        val configuration = WorkspaceAiConfigurationResolver(
            settingsStore = ask.settingsStore,
            providerSettings = ask.providerSettings,
            workspaceType = { WorkspaceType.PERSONAL },
            registration = { false },
            serverConfigured = { false },
            localReady = { LocalModelId(LlmStandIn.DEFAULT_MODEL) },
        )
        // Both engines are present. Local is the grounded engine, with no PII egress handler and
        // with the generation read from the rig's lifecycle epoch. Remote is the rig's agent
        // engine, which these tests never choose.
        val engine = RouteSelectingRunEngine(
            workspaceId = ask.workspace,
            configuration = configuration,
            remoteEngine = ask.agentEngine(),
            localEngine = LegacyGroundedRunEngine(
                legacy = SimpleGroundedChatEngine(
                    evidenceService = evidence,
                    promptBuilder = GroundedPromptBuilder(),
                    citationExtractor = CitationExtractor(),
                    localAiProvider = local,
                    piiEgress = null,
                ),
                generationCurrent = ask.epoch::current,
            ),
        )
        // The rig adds its chat repository, run governor and epoch as the run lane around this
        // engine.
        return ask.sendMessage(engine)
    }

    private suspend fun chooseLocal() {
        // The settings copy keeps every other setting and changes only the route, which is stored
        // under the enum's name.
        ask.settingsStore.update { it.copy(aiRoute = AiRoute.LOCAL.name) }
    }

    @Test
    fun `with Local chosen the answer streams from the local model, quoting the retrieved passage`(): Unit = runBlocking {
        ask.storeDocument()
        chooseLocal()
        // The scope is the rig's single Lease brain, and the null thread argument is what the test
        // passes when it starts without a thread.
        val events = sendMessage().send(ask.workspace, null, ask.scope, "Are pets allowed in the flat?").toList()
        val executions = events.filterIsInstance<SendChatEvent.Execution>().map { it.event }
        val completed = executions.filterIsInstance<ChatExecutionEvent.Completed>().single()
        assertTrue(completed.finalText.contains("written consent from the landlord"), completed.finalText)
        // The one citation must name lease.md, which is the default file name that storeDocument
        // writes.
        assertEquals("lease.md", completed.citations.single().source.documentDisplayName)
        // The local model was asked once, streaming, with the evidence in its prompt and no tools.
        val request = ask.standIn.requests.single()
        // The flag is compared through toString, so the check matches the value as it was sent in
        // the request body.
        assertEquals("true", request["stream"].toString())
        // The request must carry no tools field, and the retrieved passage must appear somewhere
        // in its serialized form.
        assertTrue(request["tools"] == null && request.toString().contains("written consent"))
    }

    @Test
    fun `without the local capability the local model is not asked`(): Unit = runBlocking {
        ask.storeDocument()
        chooseLocal()
        // This is set after the route is chosen, so the only difference from the first test is the
        // guard's answer, which now carries no capabilities.
        ask.eligible = false
        val events = sendMessage().send(ask.workspace, null, ask.scope, "Are pets allowed in the flat?").toList()
        val failed = events.filterIsInstance<SendChatEvent.Execution>().map { it.event }.filterIsInstance<ChatExecutionEvent.Failed>().single()
        // The denial reaches the caller as AIFailed wrapping PersonalRouteNotEligible with
        // PLAN_REQUIRED, and not as a model error.
        assertEquals(AIError.PersonalRouteNotEligible(RouteDenial.PLAN_REQUIRED), assertIs<ChatExecutionError.AIFailed>(failed.error).error)
        assertEquals(emptyList(), ask.standIn.requests)
    }
}
