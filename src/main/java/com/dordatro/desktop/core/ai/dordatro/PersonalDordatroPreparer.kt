package com.dordatro.desktop.core.ai.dordatro

import com.dordatro.desktop.core.ai.AIRequest
import com.dordatro.desktop.core.ai.ChatCompletionRequestDto
import com.dordatro.desktop.core.ai.StreamOptionsDto
import com.dordatro.desktop.core.ai.toWireMessages

/** Personal preparer: builds a streaming chat completion request without a model. */
internal class PersonalDordatroPreparer : DordatroAiRequestPreparer {
    /**
     * Always streams and asks for usage with the stream. Output is capped at 4096 tokens, and no
     * model is set on this path.
     */
    override suspend fun prepare(request: AIRequest): ChatCompletionRequestDto =
        ChatCompletionRequestDto(
            messages = request.toWireMessages(),
            stream = true,
            streamOptions = StreamOptionsDto(includeUsage = true),
            maxTokens = 4096,
        )

    // Nothing to invalidate on the personal path; always reports false.
    override fun invalidatePolicy(): Boolean = false
}
