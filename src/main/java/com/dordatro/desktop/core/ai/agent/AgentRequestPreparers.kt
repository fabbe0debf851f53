package com.dordatro.desktop.core.ai.agent

internal const val RELAY_MAX_OUTPUT_TOKENS = 16_384

/**
 * Null for any model id other than exactly dordatro-planner.
 */
internal fun AgentModelRequest.relayModel(): String? =
    "dordatro-planner".takeIf { binding.modelId == it }

/**
 * Smallest of the three caps, e.g. 8000, 32000, 16384 gives 8000.
 */
internal fun AgentModelRequest.relayMaxTokens(): Int =
    minOf(maxOutputTokens, binding.maxOutputTokens, RELAY_MAX_OUTPUT_TOKENS)
