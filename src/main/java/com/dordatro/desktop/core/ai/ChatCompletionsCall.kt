package com.dordatro.desktop.core.ai

import com.dordatro.desktop.core.ai.provider.AuthSpec

/** Parameters for one chat/completions request. */
class ChatCompletionsCall(
    val url: String,
    val bearer: suspend () -> String,
    val body: ChatCompletionRequestDto,
    val errors: ErrorInterpreter,
    val attribution: Boolean,
    val metadata: AIRequestMetadata,
    val extraHeaders: Map<String, String> = emptyMap(),
    val auth: AuthSpec = AuthSpec(),
)
