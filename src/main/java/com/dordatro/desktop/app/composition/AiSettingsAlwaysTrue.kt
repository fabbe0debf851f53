/*
 * Gives callers that expect a suspend Boolean check one with no conditions to evaluate.
 */
package com.dordatro.desktop.app.composition

/**
 * Always-true AI-settings check.
 */
class AiSettingsAlwaysTrue

: suspend () -> Boolean{ 
    override suspend fun invoke(): Boolean

    {
    return true
}

}
