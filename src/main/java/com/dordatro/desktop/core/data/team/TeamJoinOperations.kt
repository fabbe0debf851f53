/*
 * Declares the suspending steps a Team join flow calls: sign-in, discovery, joining a membership,
 * polling status, reading SAS words and activating a workspace. Identity and sign-in URL are
 * exposed as StateFlows alongside them.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.auth.team.TeamDevicePlatform
import com.dordatro.desktop.core.auth.team.TeamMembershipSummary
import com.dordatro.desktop.core.domain.team.TeamPrincipalProfile

import kotlinx.coroutines.flow.StateFlow

interface TeamJoinOperations {
    val identityState: StateFlow<AuthSessionState>
    val signInUrl: StateFlow<String?>
    val platform: TeamDevicePlatform
    val defaultDeviceName: String

    suspend fun signIn(): AuthSessionState
    suspend fun discover(): JoinDiscovery
    suspend fun join(
        membership: TeamMembershipSummary,
        providerEnvironment: String,
        deviceDisplayName: String,
        workspaceDisplayName: String,
    ): JoinResult
    /**
     * This takes a TeamPrincipalProfile, the same type pendingJoin returns, so a pending join's
     * profile can be handed straight back for polling.
     */
    suspend fun pollStatus(profile: TeamPrincipalProfile): JoinStatus
    suspend fun targetSasWords(result: JoinResult.Registered): List<String>?
    suspend fun activate(workspaceId: WorkspaceId): TeamActivationResult
    fun pendingJoin(): TeamPrincipalProfile?
}
