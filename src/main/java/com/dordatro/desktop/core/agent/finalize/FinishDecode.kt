/*
 * Outcome of decoding a finish payload: either the decoded payload or its rejection.
 */
package com.dordatro.desktop.core.agent.finalize

sealed interface FinishDecode {
    data class Valid(val payload: FinishPayload) : FinishDecode
    data class Invalid(val rejection: FinishPayloadRejection) : FinishDecode
}
