package com.dordatro.desktop.core.ai.dordatro

/**
 * Supplies the caller's bearer token for a request.
 */
interface DordatroAiCredentials {

    /** Bearer for the current session; throws when none is available. */
    suspend fun bearer(): String
}
