package com.dordatro.desktop.app.composition

/**
 * Reports whether the personal account currently has a session.
 */
internal class PersonalSessionCheck(
    private val appDependencies: AppDependencies,
) : suspend () -> Boolean

{ 
    override suspend fun invoke(): Boolean

    {
    // Queried on every call, so the answer tracks the current session.
    return appDependencies.personalAccount.hasSession()
}

}
