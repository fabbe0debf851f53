package com.dordatro.desktop.core.ai.dordatro

import com.dordatro.desktop.core.ai.AIRequest
import com.dordatro.desktop.core.ai.ChatCompletionRequestDto

/**
 * Turns an [AIRequest] into the wire body sent to the Dordatro gateway.
 */
public interface DordatroAiRequestPreparer {
    /** Builds the wire body for [request]; may fail with [DordatroAiRefusal]. */
    public suspend fun prepare(request: AIRequest): ChatCompletionRequestDto

    /** Invalidates the cached policy. Returns whether an invalidation was performed. */
    public fun invalidatePolicy(): Boolean
}
