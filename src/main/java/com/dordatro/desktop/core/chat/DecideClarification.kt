/*
 * Reports a clarification as a single NeedsInput event with its text, choices and usage. It emits
 * no text delta and no Completed event.
 */
package com.dordatro.desktop.core.chat

internal suspend fun decideClarification(
    outcome: AgentRunOutcome.AcceptedClarificationReady,
    emitEvent: suspend (ChatExecutionEvent) -> Unit,
) {
    emitEvent(
        ChatExecutionEvent.NeedsInput(
            answer = outcome.payload.content,
            choices = outcome.payload.choices,
            usage = outcome.usage,
        ),
    )
}
