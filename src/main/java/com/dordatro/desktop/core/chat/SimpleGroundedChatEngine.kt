package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.AIEvent
import com.dordatro.desktop.core.ai.AIProvider
import com.dordatro.desktop.core.ai.AIRequest
import com.dordatro.desktop.core.domain.chat.ChatError
import com.dordatro.desktop.core.domain.chat.ChatException
import com.dordatro.desktop.core.domain.knowledge.PiiState
import com.dordatro.desktop.core.pii.DePseudonymiser
import com.dordatro.desktop.core.pii.EgressSession
import com.dordatro.desktop.core.pii.PiiEgress
import com.dordatro.desktop.core.search.SearchException
import com.dordatro.desktop.core.search.evidence.EvidencePack
import com.dordatro.desktop.core.search.evidence.RetrievalStatusAnswers
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

public class SimpleGroundedChatEngine(
    evidenceService: EvidenceService,
    private val promptBuilder: GroundedPromptBuilder,
    private val citationExtractor: CitationExtractor,
    localAiProvider: AIProvider,
    // When set and redaction is required, the AI-bound request is pseudonymised; retrieval,
    // citations and the streamed reply stay on real content.
    piiEgress: PiiEgress? = null,
) : ChatExecutionEngine {
    private val evidence = evidenceService
    private val aiProvider = localAiProvider
    private val egress = piiEgress
    override fun execute(request: ChatExecutionRequest): Flow<ChatExecutionEvent> = flow {
        emit(ChatExecutionEvent.RetrievalStarted)
        val pack = try {
            evidence.retrieve(EvidenceRequest(request.scope, request.question, request.previousCitedDocumentIds))
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown before the other handlers so that a cancelled collection
            // ends the flow instead of being reported as a Failed event.
            throw cancelled
        } catch (failure: ChatException) {
            // Only error codes are surfaced here; no prompt text or source content.
            val error = when (val reason = failure.error) {
                is ChatError.ScopeBrainUnavailable -> ChatExecutionError.ScopeUnavailable(reason.missing)
                else -> ChatExecutionError.SearchFailed(reason.code)
            }
            emit(ChatExecutionEvent.Failed(error))
            return@flow
        } catch (failure: SearchException) {
            emit(ChatExecutionEvent.Failed(ChatExecutionError.SearchFailed(failure.error.code)))
            return@flow
        } ?: run {
            // No evidence could be assembled for the scope.
            emit(ChatExecutionEvent.Failed(ChatExecutionError.SearchFailed("evidence_unavailable")))
            return@flow
        }
        // RetrievalCompleted is emitted even for structural outcomes, before the local answer.
        emit(ChatExecutionEvent.RetrievalCompleted(pack.items.size, pack.summary))
        // No AI request is constructed for a structural retrieval outcome; a local answer is
        // returned instead.
        if (pack.isStructuralOutcome) {
            emit(
                ChatExecutionEvent.CompletedWithoutSources(
                    status = pack.retrievalStatus,
                    localAnswer = RetrievalStatusAnswers.localAnswer(pack),
                    summary = pack.summary,
                ),
            )
            return@flow
        }

        // When prepare returns null it has already emitted Failed, so GenerationStarted is never
        // emitted for that request.
        val prepared = prepare(this, request, pack) ?: return@flow
        emit(ChatExecutionEvent.GenerationStarted)
        generate(prepared, pack)
    }

    /**
     * Build the AI request. Without an egress, or when redaction is not required, the prompt is
     * built from the real question, pack and history and no session exists. With redaction
     * required, the egress transforms the pack AND the user turn into one session-scoped pseudonym
     * set, and the prompt is built from that transformed material. Returns `null` after emitting a
     * failure when generation must stop (redaction model unavailable or unsupported language).
     */
    private suspend fun prepare(
        collector: FlowCollector<ChatExecutionEvent>,
        request: ChatExecutionRequest,
        pack: EvidencePack,
    ): Prepared? {
        val active = egress
        if (active == null || !active.policy.redactionRequired()) {
            return Prepared(promptBuilder.build(request.question, pack, request.recentHistory), null)
        }
        // Refuse before transforming when the redaction model is unavailable or any cited version
        // has an unsupported language.
        if (!active.modelAvailable) {
            collector.emit(ChatExecutionEvent.Failed(ChatExecutionError.AIFailed(AIError.RedactionModelUnavailable)))
            return null
        }
        // Each document version is checked once, however many items cite it.
        val versions = pack.items.map { it.source.documentVersionId }.distinct()
        if (versions.any { active.versionState(it) == PiiState.UNSUPPORTED_LANGUAGE }) {
            collector.emit(ChatExecutionEvent.Failed(ChatExecutionError.AIFailed(AIError.RedactionUnsupportedLanguage)))
            return null
        }
        // The session is keyed by the scope's brain ids.
        val session = EgressSession(EgressSession.keyFor(request.scope.brainIds))
        // The transform runs on the egress compute dispatcher.
        val transformed = withContext(active.computeDispatcher) {
            active.transformer.transform(pack.items, request.question, request.recentHistory, session, active.liveModelAllowed)
        }
        // Split the transformed items back into passages and items by position, then build the
        // prompt from the pseudonymised material. The session rides the request so the AI reply
        // can be restored.
        val passageCount = pack.sourcePassages.size
        // This split is by position only. The first passageCount transformed entries become
        // passages and the rest become extractive summaries. For example, with 3 passages and 8 transformed
        // entries, take(3) gives the passages and drop(3) gives the other 5.
        val protectedPack = pack.copy(
            sourcePassages = transformed.items.take(passageCount),
            extractiveSummaries = transformed.items.drop(passageCount),
        )
        val aiRequest = promptBuilder.build(transformed.question, protectedPack, transformed.history)
            .copy(egress = session)
        return Prepared(aiRequest, DePseudonymiser(session))
    }

    /** The AI request plus the de-pseudonymiser to restore the reply (null when no session/egress). */
    private class Prepared(val aiRequest: AIRequest, val restorer: DePseudonymiser?)

    private suspend fun FlowCollector<ChatExecutionEvent>.generate(prepared: Prepared, pack: EvidencePack) {
        /**
         * This collects the raw reply exactly as the provider sent it, which may still contain
         * pseudonyms.
         */
        val exactAnswer = StringBuilder()
        aiProvider.stream(prepared.aiRequest).collect { event ->
            when (event) {
                // Nothing is emitted here because GenerationStarted has already been sent.
                AIEvent.Started -> Unit
                is AIEvent.TextDelta -> {
                    exactAnswer.append(event.text)
                    // Stream the pseudonym-restored text so the user sees real names as the reply
                    // arrives; the residual tail is flushed once on Completed. One delta is emitted
                    // per non-empty restored chunk.
                    val shown = prepared.restorer?.feed(event.text) ?: event.text
                    // A chunk can restore to empty while the restorer waits for more input. No
                    // empty delta is emitted for it.
                    if (shown.isNotEmpty()) emit(ChatExecutionEvent.TextDelta(shown))
                }
                is AIEvent.Failed -> emit(ChatExecutionEvent.Failed(ChatExecutionError.AIFailed(event.error)))
                is AIEvent.Completed -> {
                    // The restorer may hold back text that could still be part of a pseudonym.
                    // This flush emits that tail before Completed, so the streamed deltas end with
                    // the whole reply.
                    prepared.restorer?.finish()?.let { tail -> if (tail.isNotEmpty()) emit(ChatExecutionEvent.TextDelta(tail)) }
                    // The final answer is restored from the full pseudonymised text, not joined
                    // from the streamed deltas. Citations are then extracted from this restored
                    // text against the real pack items.
                    val answer = prepared.restorer?.restore(exactAnswer.toString()) ?: exactAnswer.toString()
                    emit(
                        ChatExecutionEvent.Completed(
                            finalText = answer,
                            citations = citationExtractor.extract(answer, pack.items),
                            usage = event.usage,
                        ),
                    )
                }
            }
        }
    }
}
