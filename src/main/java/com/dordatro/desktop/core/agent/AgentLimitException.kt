package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.ai.AIError

/**
 * A bounded-execution stop. Carries an [AgentRunException.code] that must satisfy
 * [AgentErrorCode.isLimit] and the exhausted [bound].
 */
class AgentLimitException(
    code: AgentErrorCode,
    val bound: RunBound,
    providerError: AIError? = null,
) : AgentRunException(code, detail = "${code.name}:$bound", providerError = providerError) {
    init {
        // Constructing with a non-limit code such as AGENT_TOOL_FAILED throws
        // IllegalArgumentException instead.
        require(code.isLimit()) { "${code.name} is not a limit code" }
    }
}
