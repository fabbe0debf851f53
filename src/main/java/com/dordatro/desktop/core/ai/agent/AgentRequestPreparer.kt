/*
 * Suspends to build a chat-completion DTO from an agent request, while policy invalidation reports
 * a Boolean result.
 */
package com.dordatro.desktop.core.ai.agent

import com.dordatro.desktop.core.ai.ChatCompletionRequestDto

interface AgentRequestPreparer {
    suspend fun prepare(request: AgentModelRequest): ChatCompletionRequestDto

    fun invalidatePolicy(): Boolean
}
