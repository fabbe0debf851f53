package com.dordatro.desktop.core.agent

import java.util.concurrent.CancellationException

/**
 * Thrown when a tool call exceeds its deadline. A [CancellationException], so structured
 * cancellation treats it as cancellation rather than as a tool failure.
 */
class ToolTimeoutException(message: String = "tool call timed out") : CancellationException(message)
