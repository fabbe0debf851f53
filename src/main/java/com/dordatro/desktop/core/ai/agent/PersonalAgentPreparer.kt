package com.dordatro.desktop.core.ai.agent

import com.dordatro.desktop.core.ai.ChatCompletionRequestDto

/**
 * An [AgentRequestPreparer] that builds the wire body straight from [toWireBody] with the relay
 * model and max-token limit, leaving the provider directive at its default. It never invalidates
 * the per-run policy.
 */
class PersonalAgentPreparer : AgentRequestPreparer {
    override suspend fun prepare(request: AgentModelRequest): ChatCompletionRequestDto =
        request.toWireBody(
            model = request.relayModel(),
            maxTokens = request.relayMaxTokens(),
        )

    /**
     * No state is read here, so every call gives the same answer regardless of run or request.
     */
    override fun invalidatePolicy(): Boolean = false
}
