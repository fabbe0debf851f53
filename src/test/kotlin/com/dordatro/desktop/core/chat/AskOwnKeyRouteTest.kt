package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.eligibility.RouteDenial
import com.dordatro.desktop.core.domain.chat.ChatRole
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

/**
 * Asking over a brain's document on the own-key route: the send use case runs the agent engine,
 * whose model is the own-key provider behind its eligibility gate, streaming from the language
 * model stand-in on 127.0.0.1. The account's eligibility is this test's own answer.
 */
class AskOwnKeyRouteTest {
    private val ask = AskRig()

    @AfterTest
    fun close() = ask.close()

    @Test
    fun `a question over the brain is answered from the stand-in, quoting the document, and stored`(): Unit = runBlocking {
        ask.storeDocument()
        ask.configureOwnKey()
        val events = ask.sendMessage().send(ask.workspace, null, ask.scope, "Are pets allowed in the flat?").toList()
        // Accepted must be the first event, and its thread id is used to read back the stored
        // conversation.
        val accepted = assertIs<SendChatEvent.Accepted>(events.first())
        val completed = events.filterIsInstance<SendChatEvent.Execution>().map { it.event }.filterIsInstance<ChatExecutionEvent.Completed>().single()
        assertTrue(completed.finalText.contains("written consent from the landlord"), completed.finalText)
        val stored = ask.chats.observeMessages(accepted.threadId).first()
        assertEquals(listOf(ChatRole.USER, ChatRole.ASSISTANT), stored.map { it.message.role })
        // The saved assistant message holds exactly the final text that was streamed.
        assertEquals(completed.finalText, stored.last().message.content)
        assertTrue(ask.standIn.requests.isNotEmpty())
    }

    @Test
    fun `an account without the own-key capability is refused before the model is asked`(): Unit = runBlocking {
        ask.storeDocument()
        ask.configureOwnKey()
        ask.eligible = false
        val events = ask.sendMessage().send(ask.workspace, null, ask.scope, "Are pets allowed in the flat?").toList()
        val failed = events.filterIsInstance<SendChatEvent.Execution>().map { it.event }.filterIsInstance<ChatExecutionEvent.Failed>().single()
        val error = assertIs<ChatExecutionError.AIFailed>(failed.error).error
        assertEquals(AIError.PersonalRouteNotEligible(RouteDenial.PLAN_REQUIRED), error)
        // An empty request list shows that the gate refused before the own-key provider made any
        // call.
        assertEquals(emptyList(), ask.standIn.requests)
    }
}
