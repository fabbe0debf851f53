package com.dordatro.desktop.core.ai.dordatro

/**
 * Supplies the caller's bearer token for a request.
 */
internal interface DordatroAiCredentials {

    /** Bearer for the current session, or null when none is available. */
    suspend fun bearer(): String?
}
