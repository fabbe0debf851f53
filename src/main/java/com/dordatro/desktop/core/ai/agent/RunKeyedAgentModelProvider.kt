package com.dordatro.desktop.core.ai.agent

/**
 * Wraps [delegate] and stamps [runKey] onto every streamed request that carries no run key of its
 * own. Only `runKey` is overridden ([AgentModelRequest.copy]); the rest of the request passes
 * through unchanged. The wrapper has no printable surface, so the key is never logged.
 */
class RunKeyedAgentModelProvider(
    private val delegate: AgentModelProvider,
    private val runKey: String,
) : AgentModelProvider {

    /** Stamps this wrapper's run key, then delegates; a request already carrying a run key is NOT overridden. */
    override fun stream(request: AgentModelRequest) =
        delegate.stream(if (request.runKey == null) request.copy(runKey = runKey) else request)

    /** Uses the interface's default run preparation. */
    override suspend fun prepareRun(runKey: String) = super.prepareRun(runKey)
}
