package com.dordatro.desktop.core.agent.tools

/**
 * Result of decoding a run cursor: either the decoded [RunCursorPayload], or
 * [Invalid] with a code describing why decoding failed.
 */
sealed interface CursorDecode {
    /**
     * Sealed, so a when over a decode needs only these two branches.
     */
    data class Valid(val payload: RunCursorPayload) : CursorDecode
    data class Invalid(val code: String) : CursorDecode
}
