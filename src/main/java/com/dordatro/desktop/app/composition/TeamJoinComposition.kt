/*
 * Implements the Team join operations by handing sign-in, discovery, join and status polling to
 * the member-join flow, activation to the app dependencies, and the pending-join lookup to the
 * global profile store. The lookup is keyed by the subject of the active session. The device
 * platform is resolved once at construction, then both exposed and passed into each join request.
 * After a registered join, the SAS flow turns the profile and participation into target words. The
 * words are marked displayed before they are returned.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.team.TeamDevicePlatform
import com.dordatro.desktop.core.auth.team.TeamMembershipSummary
import com.dordatro.desktop.core.data.team.GlobalTeamProfileStore
import com.dordatro.desktop.core.data.team.JoinDiscovery
import com.dordatro.desktop.core.data.team.JoinResult
import com.dordatro.desktop.core.data.team.JoinStatus
import com.dordatro.desktop.core.data.team.TeamActivationResult
import com.dordatro.desktop.core.data.team.TeamDeviceRegistration
import com.dordatro.desktop.core.data.team.TeamDeviceSasFlow
import com.dordatro.desktop.core.data.team.TeamJoinOperations
import com.dordatro.desktop.core.data.team.TeamMemberJoinFlow
import com.dordatro.desktop.core.data.team.pendingJoinFor
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamPrincipalProfile
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.platform.LocalDeviceDefaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.CancellationException

/**
 * Team join composition: wires the member-join flow (sign-in, discovery,
 * request submission, status polling), the target SAS words and the
 * activation handoff into the Team join operations.
 */
class TeamJoinComposition(
    private val dependencies: AppDependencies,
    private val scope: CoroutineScope,
    private val serverUrl: String,
    identity: IdentitySessionProvider,
    signInUrl: StateFlow<String?>?,
    private val flow: TeamMemberJoinFlow,
    private val sas: TeamDeviceSasFlow,
    private val profiles: GlobalTeamProfileStore,
    private val logger: Logger,
) : TeamJoinOperations {

    override val identityState: StateFlow<AuthSessionState> = identity.state
    /**
     * A missing sign-in URL source becomes a flow that always holds null, so consumers always get
     * a non-null StateFlow to collect.
     */
    override val signInUrl: StateFlow<String?> = signInUrl ?: MutableStateFlow(null)
    /**
     * Evaluated once per composition; the same value is reported here and sent with every join
     * request.
     */
    override val platform: TeamDevicePlatform = LocalDeviceDefaults.platform()
    override val defaultDeviceName: String = LocalDeviceDefaults.deviceName("My Computer")

    override suspend fun signIn(): AuthSessionState = flow.signIn()

    override suspend fun discover(): JoinDiscovery = flow.discover()

    /**
     * The caller supplies everything except the platform, which this composition adds from its own
     * field.
     */
    override suspend fun join(
        membership: TeamMembershipSummary,
        providerEnvironment: String,
        deviceDisplayName: String,
        workspaceDisplayName: String,
    ): JoinResult =
        flow.join(membership, providerEnvironment, deviceDisplayName, platform, workspaceDisplayName)

    override suspend fun pollStatus(profile: TeamPrincipalProfile): JoinStatus = flow.pollStatus(profile)

    /**
     * The target enrollment participation words to show on this device once
     * an approved join registered it. Null when the participation carries no
     * enrollment or the SAS is unavailable. A failure is logged with its
     * exception class, never its message; cancellation always propagates.
     */
    override suspend fun targetSasWords(result: JoinResult.Registered): List<String>? {
        // Both the enrollment id and the nonce must be present; if either is missing, null is
        // returned without calling the SAS flow.
        if (result.participation.enrollmentId == null || result.participation.enrollmentNonce == null) {
            return null
        }
        return try {
            val registration = TeamDeviceRegistration(
                result.profile.principalId,
                result.profile.organizationId,
                requireNotNull(result.profile.syncSpaceId),
                result.participation,
            )
            val target = sas.targetSas(registration)
            // Marking happens before the words are returned, so a failure while marking yields
            // null even though the target SAS was computed.
            sas.markTargetDisplayed(target)
            target.words
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // Only the exception's simple class name is logged, for example
            // "IllegalArgumentException", never its message.
            logger.warn("team_join_sas_unavailable", "code" to failure::class.simpleName)
            null
        }
    }

    override suspend fun activate(workspaceId: WorkspaceId): TeamActivationResult =
        dependencies.activateTeamWorkspace(workspaceId, scope, serverUrl)

    /**
     * Reads the identity state at call time; any state other than Active passes a null subject.
     */
    override fun pendingJoin(): TeamPrincipalProfile? =
        pendingJoinFor(profiles.all(), (identityState.value as? AuthSessionState.Active)?.subject)
}
