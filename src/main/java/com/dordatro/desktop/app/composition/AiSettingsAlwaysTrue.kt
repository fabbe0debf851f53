package com.dordatro.desktop.app.composition

/**
 * Always-true AI-settings check.
 */
class AiSettingsAlwaysTrue

: suspend () -> Boolean{ 
    override suspend inline fun invoke(): Boolean

    {
    // Constant result, with no setting read before answering.
    return true
}

}
