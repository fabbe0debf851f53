/*
 * Uses the team control session's token for the binding as the bearer, fetching it on every call.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.dordatro.DordatroAiCredentials

internal class TeamDordatroAiCredentials(private val team: TeamSyncComponents) : DordatroAiCredentials {
    override suspend fun bearer(): String = team.controlSession.controlToken(team.binding).token
}
