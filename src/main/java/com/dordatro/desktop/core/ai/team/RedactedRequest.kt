/*
 * Pairs an AI request with metadata describing how it was redacted.
 */
package com.dordatro.desktop.core.ai.team

import com.dordatro.desktop.core.ai.AIRequest

data class RedactedRequest(
    val request: AIRequest,
    val metadata: RedactionMetadata,
)
