/*
 * Maps one tool call and its run context to an observation, suspending while it runs.
 */
package com.dordatro.desktop.core.agent.tools

fun interface ToolExecutor {
    suspend fun execute(call: ToolCallRequest, context: RunToolContext): ObservationEnvelope
}
