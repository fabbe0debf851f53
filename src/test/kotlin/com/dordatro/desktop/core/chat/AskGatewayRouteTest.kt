/*
 * Builds a SendChatMessageUseCase from AskRig whose agent provider sends model calls through the
 * StandInRig gateway, then asks one question about a stored document. device signs in, registers a
 * device, and wraps a DeviceSessionProvider as the bearer source. sendMessage reads the catalog
 * with that bearer, takes the managed binding from ModelEligibility, and wires ManagedRunBinder to
 * start and complete runs on the endpoint. The paid test marks the account paid before asking and
 * reads usage afterwards; the unpaid test leaves it unpaid and expects a NotEntitled failure.
 */
package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.OpenAiChatCompletionsTransport
import com.dordatro.desktop.core.ai.agent.DordatroAgentModelProvider
import com.dordatro.desktop.core.ai.agent.Eligibility
import com.dordatro.desktop.core.ai.agent.ModelEligibility
import com.dordatro.desktop.core.ai.agent.PersonalAgentPreparer
import com.dordatro.desktop.core.ai.dordatro.DordatroAiCredentials
import com.dordatro.desktop.core.ai.dordatro.DordatroAiUsageService
import com.dordatro.desktop.core.ai.dordatro.ManagedRunBinder
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.network.auth.KtorDordatroAiEndpoint
import com.dordatro.desktop.core.network.sync.DeviceSessionProvider
import com.dordatro.desktop.core.network.sync.KtorSyncClient
import com.dordatro.stubs.StandInRig
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

/**
 * Asking on the Dordatro AI route: the agent's model calls go through the control-plane stand-in's
 * gateway (bound to a managed run opened there), which hands them on to the language-model
 * stand-in. The account's standing is set and read by this test itself.
 */
class AskGatewayRouteTest {
    private val ask = AskRig()
    private val plane = StandInRig()
    private val email = "ada@example.test"
    private val identity = plane.identity(email)
    private val endpoint = KtorDordatroAiEndpoint(plane.http, plane.url, QuietLogger)
    /**
     * Under SupervisorJob, a failure in one background job, such as a run completion or a usage
     * refresh, does not cancel the others.
     */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @AfterTest
    fun close() {
        // Closes the StandInRig before the AskRig.
        plane.close()
        ask.close()
    }

    /** Signs in, registers this device and returns the bearer the gateway takes, with the device id. */
    private suspend fun device(): Pair<DordatroAiCredentials, String> {
        identity.signIn(null)
        val folder = plane.DataFolder("desk", identity)
        val deviceId = folder.registrar.registerForAccount("Ada's desk").deviceId
        // bearer() asks the session for an access token on every call instead of capturing one
        // token up front.
        val session = DeviceSessionProvider(KtorSyncClient(plane.http, plane.url, QuietLogger), folder.identityStore, plane.clock)
        return object : DordatroAiCredentials {
            override suspend fun bearer(): String = session.accessToken()
        } to deviceId
    }

    /** The send use case whose agent runs on the gateway, its binding read from the gateway's catalog. */
    private suspend fun sendMessage(credentials: DordatroAiCredentials): SendChatMessageUseCase {
        val catalog = endpoint.catalog(credentials.bearer())
        // The catalog must make the managed route Eligible; otherwise assertIs fails the test. On
        // success it yields the binding.
        val binding = assertIs<Eligibility.Eligible>(ModelEligibility.managed(catalog, plane.url)).binding
        // Runs start and complete on the endpoint with the current bearer. Completion is launched
        // in the background scope, and earlyRunAllowed always permits an early run.
        val provider = DordatroAgentModelProvider(
            transport = OpenAiChatCompletionsTransport(plane.http, QuietLogger),
            chatCompletionsUrl = DordatroAgentModelProvider.chatCompletionsUrl(plane.url),
            credentials = credentials,
            preparer = PersonalAgentPreparer(),
            logger = QuietLogger,
            runs = ManagedRunBinder(
                start = { runKey, bearer -> endpoint.startManagedRun(runKey, bearer) },
                logger = QuietLogger,
                complete = { runId, bearer -> endpoint.completeManagedRun(runId, bearer) },
                completionScope = background,
            ),
            earlyRunAllowed = { true },
        )
        return ask.sendMessage(ask.agentEngine(provider, binding))
    }

    @Test
    fun `a paid account's question is answered through the gateway and counted in its usage`(): Unit = runBlocking {
        ask.storeDocument()
        val (credentials, deviceId) = device()
        // The account is marked paid before eligibility is read, so routeEligibility, which is
        // checked with the identity's token and the registered device id, is expected to be true.
        plane.standIn.markAccountPaid(email)
        assertTrue(plane.accountEndpoint().routeEligibility(checkNotNull(identity.accessToken()), deviceId).eligible)

        val events = sendMessage(credentials).send(ask.workspace, null, ask.scope, "Are pets allowed in the flat?").toList()
        val accepted = assertIs<SendChatEvent.Accepted>(events.first())
        // Exactly one Completed execution event is expected, and its text must contain the phrase
        // from the stored document.
        val completed = events.filterIsInstance<SendChatEvent.Execution>().map { it.event }.filterIsInstance<ChatExecutionEvent.Completed>().single()
        assertTrue(completed.finalText.contains("written consent from the landlord"), completed.finalText)
        // The thread holds exactly the user message followed by the assistant reply.
        assertEquals(listOf(ChatRole.USER, ChatRole.ASSISTANT), ask.chats.observeMessages(accepted.threadId).first().map { it.message.role })

        // The usage line reads the gateway's count of the tokens the answer took.
        val usage = DordatroAiUsageService(endpoint, { credentials }, plane.clock, background, QuietLogger)
        val snapshot = assertNotNull(usage.refresh(ask.workspace))
        assertTrue(snapshot.view.pool.used > 0, snapshot.toString())
    }

    @Test
    fun `an unpaid account is refused by the gateway and nothing is answered`(): Unit = runBlocking {
        ask.storeDocument()
        val (credentials, deviceId) = device()
        // Without markAccountPaid, the route is not eligible for this device.
        assertFalse(plane.accountEndpoint().routeEligibility(checkNotNull(identity.accessToken()), deviceId).eligible)
        // The catalog is served, a managed run is refused, and the chat call answers not entitled.
        val events = sendMessage(credentials).send(ask.workspace, null, ask.scope, "Are pets allowed in the flat?").toList()
        val failed = events.filterIsInstance<SendChatEvent.Execution>().map { it.event }.filterIsInstance<ChatExecutionEvent.Failed>().single()
        // The gateway's refusal reaches the chat as AIFailed wrapping NotEntitled, and no
        // Completed event is produced.
        assertEquals(AIError.NotEntitled, assertIs<ChatExecutionError.AIFailed>(failed.error).error)
    }
}
