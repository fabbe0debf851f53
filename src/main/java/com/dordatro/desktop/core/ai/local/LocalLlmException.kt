package com.dordatro.desktop.core.ai.local

/**
 * A failure carrying a stable [LocalLlmError] code; the message is the code.
 */
class LocalLlmException(
    val error: LocalLlmError,
    cause: Throwable? = null,
) : Exception(error.code, cause)
