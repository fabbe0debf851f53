package com.dordatro.desktop.core.ai.agent

import kotlinx.coroutines.flow.Flow

/**
 * prepareRun defaults to null, so providers needing no per-run state need not override it.
 */
interface AgentModelProvider {
    fun stream(request: AgentModelRequest): Flow<AgentModelEvent>

    // Prepares per-run state for the given run key; null when there is nothing to prepare.
    suspend fun prepareRun(runKey: String): PreparedRun? = null
}
