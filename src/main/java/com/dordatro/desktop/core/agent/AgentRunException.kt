package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.ai.AIError

/**
 * Thrown to abort a run with a stable [code]. Caught at the run boundary ([AgentRun.execute]) and
 * turned into a typed [RunTerminal.Failed]. [providerError] carries the underlying provider
 * failure when the abort was caused by one.
 */
open class AgentRunException(
    val code: AgentErrorCode,
    message: String = code.name,
    val providerError: AIError? = null,
    /** Extra diagnostics recorded with the failure. */
    val detail: String? = null,
) : RuntimeException(message)
