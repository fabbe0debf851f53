package com.dordatro.desktop.core.ai.agent

/** Token usage for one model turn, when the provider reported it. */
data class AgentUsage(
    val promptTokens: Long?,
    val completionTokens: Long?,
    val cachedPromptTokens: Long? = null,
)
