/*
 * Bundles everything one agent model call needs into a single immutable value. The trailing
 * optional fields default to null or empty, so callers set only the extras they use.
 */
package com.dordatro.desktop.core.ai.agent

import com.dordatro.desktop.core.logging.StepTimings
import com.dordatro.desktop.core.pii.EgressSession

/**
 * Being a data class, equality covers every field, and copy() derives variants without changing
 * the original.
 */
data class AgentModelRequest(
    val system: List<PromptSegment>,
    val messages: List<AgentMessage>,
    val tools: List<ToolDefinition>,
    val toolChoice: ToolChoice,
    val maxOutputTokens: Int,
    val binding: ModelBinding,
    val idempotencyKey: String,
    val metadata: AgentRequestMetadata,
    /** Parallel tool-call control; `null` leaves it unset. */
    val parallelToolCalls: Boolean? = null,
    val egress: EgressSession? = null,
    val runKey: String? = null,
    val knownToolNames: List<String> = emptyList(),
    /** Nested word map; empty when none is supplied. */
    val protocolWords: Map<String, Map<String, Set<String>>> = emptyMap(),
    val timings: StepTimings? = null,
)
