package com.dordatro.desktop.core.chat

import kotlinx.coroutines.flow.Flow

/** Runs one chat execution request, emitting its signals as a flow. */
interface AgentRunEngine {
    /**
     * Each call takes one request; its signals reach whoever collects the returned flow.
     */
    fun run(request: ChatExecutionRequest): Flow<AgentRunSignal>
}
