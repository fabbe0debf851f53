/*
 * Suspending contract that turns an AI request into a redacted request plus metadata.
 */
package com.dordatro.desktop.core.ai.team

import com.dordatro.desktop.core.ai.AIRequest

interface RedactionService {
    suspend fun redact(request: AIRequest): RedactedRequest
}
