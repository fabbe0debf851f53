package com.dordatro.desktop.app.composition

/** The signed-in bearer: a control token obtained from the team's control
 *  session for the team's binding. */
internal class SignedInBearer(private val team: TeamSyncComponents) {
    suspend operator fun invoke(): String {
        val binding = team.binding
        // The token is requested for the binding read once at the start of this call.
        return team.controlSession.controlToken(binding).token
    }
}
