package com.dordatro.desktop.core.pii

/**
 * Decides whether outgoing data must be redacted.
 */
interface EgressPolicy {
    /** Whether redaction is required for the current call. */
    suspend fun redactionRequired(): Boolean
}
