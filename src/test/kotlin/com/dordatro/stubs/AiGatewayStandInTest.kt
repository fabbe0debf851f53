/*
 * Checks Dordatro AI end to end through the rig: a registered device's session supplies the
 * bearer, the provider posts chat completions to the control-plane URL, and the gateway either
 * refuses or streams an answer. Both tests build the same provider and send the same two-source
 * question; they differ only in whether the account was marked paid. Eligibility is read from the
 * account endpoint first, so the streamed outcome can be matched against it.
 */
package com.dordatro.stubs

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.AIEvent
import com.dordatro.desktop.core.ai.AIMessage
import com.dordatro.desktop.core.ai.AIMessageRole
import com.dordatro.desktop.core.ai.AIRequest
import com.dordatro.desktop.core.ai.AIRequestMetadata
import com.dordatro.desktop.core.ai.OpenAiChatCompletionsTransport
import com.dordatro.desktop.core.ai.dordatro.DordatroAiCredentials
import com.dordatro.desktop.core.ai.dordatro.DordatroAiProvider
import com.dordatro.desktop.core.ai.dordatro.PersonalDordatroPreparer
import com.dordatro.desktop.core.billing.RouteEligibilityDenial
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.network.sync.DeviceSessionProvider
import com.dordatro.desktop.core.network.sync.KtorSyncClient
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

/** Dordatro AI through the control-plane stand-in's gateway, which hands on to the language-model stand-in. */
class AiGatewayStandInTest {
    private val rig = StandInRig()
    private val email = "ada@example.test"
    private val identity = rig.identity(email)

    @AfterTest
    fun close() = rig.close()

    /** A registered device and the Dordatro AI provider over its session, as a personal workspace has them. */
    private suspend fun provider(): Pair<DordatroAiProvider, String> {
        identity.signIn(null)
        val folder = rig.DataFolder("desk", identity)
        // The device id is kept so eligibility can be asked for this device.
        val deviceId = folder.registrar.registerForAccount("Ada's desk").deviceId
        val session = DeviceSessionProvider(KtorSyncClient(rig.http, rig.url, QuietLogger), folder.identityStore, rig.clock)
        val provider = DordatroAiProvider(
            OpenAiChatCompletionsTransport(rig.http, QuietLogger),
            DordatroAiProvider.chatCompletionsUrl(rig.url),
            object : DordatroAiCredentials {
                // The bearer comes from the device session, not from the account sign-in token.
                override suspend fun bearer(): String = session.accessToken()
            },
            PersonalDordatroPreparer(),
            QuietLogger,
        )
        return provider to deviceId
    }

    /**
     * Two tagged sources sit in the system instruction, matching contextItemCount 2; only S1
     * answers the question.
     */
    private val question = AIRequest(
        systemInstruction = "[S1] The grey heron nests in the alder trees by the river mouth.\n\n[S2] Ferries leave the harbour at noon.",
        messages = listOf(AIMessage(AIMessageRole.USER, "Where does the grey heron nest?")),
        metadata = AIRequestMetadata(contextItemCount = 2, historyMessageCount = 0),
    )

    @Test
    fun `an unpaid account is not eligible for Dordatro AI and the gateway refuses it`() = runBlocking {
        val (provider, deviceId) = provider()
        val eligibility = rig.accountEndpoint().routeEligibility(checkNotNull(identity.accessToken()), deviceId)
        assertFalse(eligibility.eligible)
        assertEquals(RouteEligibilityDenial.PLAN_REQUIRED, eligibility.denial)

        val events = provider.stream(question).toList()
        // The stream ends in a Failed event with NotEntitled, matching the PLAN_REQUIRED
        // eligibility above.
        assertEquals(AIError.NotEntitled, assertIs<AIEvent.Failed>(events.last()).error)
    }

    @Test
    fun `once the account is paid an answer streams through the gateway`() = runBlocking {
        val (provider, deviceId) = provider()
        rig.standIn.markAccountPaid(email)
        assertTrue(rig.accountEndpoint().routeEligibility(checkNotNull(identity.accessToken()), deviceId).eligible)

        val events = provider.stream(question).toList()
        // The event list is passed as the failure message, so a wrong ending shows every event.
        assertIs<AIEvent.Completed>(events.last(), events.toString())
        // Text deltas are joined in order; the answer must carry the S1 wording and cite [S1].
        val answer = events.filterIsInstance<AIEvent.TextDelta>().joinToString("") { it.text }
        assertTrue("alder trees by the river mouth" in answer && "[S1]" in answer, answer)
    }
}
