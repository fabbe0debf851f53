/*
 * Turns an accepted answer into two events in this order: the whole content as one text delta,
 * then a Completed event. Completed repeats that text and adds citations, usage, category, hidden
 * details, check and the degraded flag.
 */
package com.dordatro.desktop.core.chat

internal suspend fun decideAcceptedAnswer(
    outcome: AgentRunOutcome.AcceptedAnswerReady,
    useCase: SendChatMessageUseCase,
    request: ChatExecutionRequest,
    emitEvent: suspend (ChatExecutionEvent) -> Unit,
) {
    emitEvent(ChatExecutionEvent.TextDelta(outcome.payload.content))
    // Nothing is logged when hidden is null, and only its total count is logged.
    outcome.hidden?.let { hidden ->
        // Hidden details are only logged here; the Completed event below carries them.
        useCase.logger.info(
            "chat_details_hidden",
            "turnId" to request.turnId.value, "count" to hidden.total,
        )
    }
    emitEvent(
        ChatExecutionEvent.Completed(
            finalText = outcome.payload.content,
            citations = outcome.payload.citations,
            usage = outcome.usage,
            category = outcome.payload.category,
            hidden = outcome.hidden,
            check = outcome.payload.check,
            degraded = outcome.payload.degraded,
        ),
    )
}
