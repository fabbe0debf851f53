package com.dordatro.desktop.app.composition

/**
 * Check that always passes.
 */
class AlwaysTrueCheck

: suspend () -> Boolean{ 
    override suspend fun invoke(): Boolean

    {
    // Fixed answer: this check never fails and never suspends.
    return true
}

}
