package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.team.InvitationStatus
import com.dordatro.desktop.core.domain.team.ProviderSyncStatus
import com.dordatro.desktop.core.domain.team.TeamInvitation
import com.dordatro.desktop.core.domain.team.TeamInvitationsSnapshot
import com.dordatro.desktop.core.domain.team.TeamRole
import java.time.Clock
import java.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update

/**
 * In-memory fake transport for the invitations seams. It echoes the result shapes
 * (`TeamInvitationCreated`/`TeamInvitationRevoked`) back at the call site and publishes the
 * resulting state through the observe flow.
 *
 * `invite` reports the configured `seatLimit`/`seatsUsed` together with the number of live
 * invitations in the snapshot after the new one has been added.
 */
class FakeTeamInvitationsRepository(
    initial: TeamInvitationsSnapshot = TeamInvitationsSnapshot(invitations = emptyList()),
    private val clock: Clock = Clock.systemUTC(),
) : TeamInvitationsRepository {

    val snapshot: MutableStateFlow<TeamInvitationsSnapshot> = MutableStateFlow(initial)

    /** Every `invite` call, in order, for test inspection. */
    val invites: MutableList<Pair<String, TeamRole>> = mutableListOf()
    /** Every `revoke` call, by invitation id, for test inspection. */
    val revokes: MutableList<String> = mutableListOf()

    /** When set, `observeInvitations` fails fast with this throwable. */
    var failObserveWith: Throwable? = null
    /** When set, `invite` throws this before issuing an invitation (models a gate rejection). */
    var failInviteWith: Throwable? = null
    /** When set, `revoke` throws this before transitioning anything. */
    var failRevokeWith: Throwable? = null

    /** The organization seat limit the returned seat-state reports. */
    var seatLimit: Int = DEFAULT_SEAT_LIMIT
    /** The seats already in use, reported as-is in the returned seat-state. */
    var seatsUsed: Int = 1

    /**
     * failObserveWith is read when this is called, but the error only surfaces once the returned
     * flow is collected.
     */
    override fun observeInvitations(organizationId: OrganizationId): Flow<TeamInvitationsSnapshot> =
        failObserveWith?.let { flow { throw it } } ?: snapshot

    override suspend fun invite(organizationId: OrganizationId, email: String, role: TeamRole): TeamInvitationCreated {
        // The call is recorded before the failure check, so rejected invites still appear in
        // `invites`.
        invites.add(email to role)
        failInviteWith?.let { throw it }
        // Ids follow the count of recorded calls, failed ones included: after a rejected first
        // call, the next success gets "inv-2".
        val newInvitationId = "inv-${invites.size}"
        // Only the stored invitation has its email trimmed and lowercased; `invites` keeps the
        // email exactly as passed.
        val created = TeamInvitation(
            invitationId = newInvitationId,
            email = email.trim().lowercase(),
            role = role,
            status = InvitationStatus.PROVISIONING,
            providerStatus = ProviderSyncStatus.Pending,
            createdAt = clock.instant(),
            expiresAt = clock.instant().plus(Duration.ofDays(INVITATION_TTL_DAYS)),
        )

        // The newest invitation is placed first in the list.
        snapshot.update { current ->
            current.copy(invitations = listOf(created) + current.invitations)
        }

        // Live invitations in the snapshot, the new one included.
        val liveCount = snapshot.value.invitations.count { it.status.isLive }

        // The seat figures are the configured properties as they stand; issuing an invitation
        // never changes them.
        return TeamInvitationCreated(
            invitationId = created.invitationId,
            email = created.email,
            role = role,
            expiresAt = created.expiresAt,
            seatLimit = seatLimit,
            seatsUsed = seatsUsed,
            seatsReserved = liveCount,
        )
    }

    override suspend fun revoke(organizationId: OrganizationId, invitationId: String): TeamInvitationRevoked {
        // Recorded before the failure check, so failed revokes still appear in `revokes`.
        revokes.add(invitationId)
        failRevokeWith?.let { throw it }

        var changed = false
        // Only a live invitation with this id becomes REVOKED; any other entry passes through as
        // it is.
        snapshot.update { current ->
            current.copy(invitations = current.invitations.map { invite ->
                if (invite.invitationId == invitationId && invite.status.isLive) {
                    changed = true
                    invite.copy(status = InvitationStatus.REVOKED)
                } else {
                    invite
                }
            })
        }

        // Unknown or already-terminal invitations are reported as unchanged.
        return TeamInvitationRevoked(invitationId = invitationId, changed = changed)
    }

    private companion object {
        const val DEFAULT_SEAT_LIMIT = 5
        /**
         * Expiry is this many days after the clock reading, e.g. issued at noon on day 1, it
         * expires at noon on day 8.
         */
        const val INVITATION_TTL_DAYS = 7L
    }
}
