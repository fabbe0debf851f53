package com.dordatro.desktop.core.ai

import com.dordatro.desktop.core.ai.agent.AgentRequestMetadata
import com.dordatro.desktop.core.ai.provider.AuthSpec
import com.dordatro.desktop.core.logging.StepTimings

/** Parameters for one agent chat/completions request.
 *  `metadata` carries the host-supplied request metadata. */
class AgentCompletionsCall(
    val url: String,
    val bearer: suspend () -> String,
    val body: ChatCompletionRequestDto,
    val errors: ErrorInterpreter,
    val headers: Map<String, String>,
    val metadata: AgentRequestMetadata,
    val auth: AuthSpec = AuthSpec(),
    val timings: StepTimings? = null,
)
