package com.dordatro.desktop

import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.features.team.TeamJoinSetup

/** Builds the Join-Team screen setup in the runtime's scope. */
internal class JoinTeamSetupLoader(
    private val dependencies: AppDependencies,
    private val runtime: AppRuntime,
) {
    /**
     * Passes runtime.scope rather than the caller's coroutine scope to the setup.
     */
    suspend fun load(): TeamJoinSetup = dependencies.teamJoinSetup(runtime.scope)
}
