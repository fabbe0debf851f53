package com.dordatro.desktop.core.agent.finalize

/**
 * The outcome of decoding a verifier's output.
 */
sealed interface VerificationDecode {
    /** A payload was decoded. */
    data class Valid(val payload: VerificationPayload) : VerificationDecode

    /** No usable payload; carries the reason it was rejected. */
    data class Invalid(val rejection: VerificationPayloadRejection) : VerificationDecode
}
