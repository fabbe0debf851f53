package com.dordatro.desktop.core.ai

import com.dordatro.desktop.core.pii.EgressSession

/**
 * The system instruction is held apart from messages rather than sent as a first message. egress
 * stays null unless a caller attaches a session.
 */
data class AIRequest(
    val systemInstruction: String,
    val messages: List<AIMessage>,
    val metadata: AIRequestMetadata,
    /** Optional egress session attached to this request. */
    val egress: EgressSession? = null,
)
