package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.agent.prompt.RunPrompt
import com.dordatro.desktop.core.domain.ids.ChatThreadId

/**
 * A prompt the agent is waiting on, ready to render.
 * [threadId] is the chat thread the prompt belongs to, or null if none.
 */
data class RunPromptUi(
    val promptId: String,
    val prompt: RunPrompt,
    val text: RunPromptText,
    val threadId: ChatThreadId? = null,
)
