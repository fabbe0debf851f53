/*
 * Checks which administration controls the team members view model offers, by loading one fixed
 * roster under different caller roles and revocation settings and reading flags off the Loaded
 * state. Each row in the roster isolates one reason a control is withheld: owner role, the
 * caller's own principal, suspended or removed state, or a zero membership version. The helpers
 * build a fresh view model per call, so each assertion sees its own first Loaded state.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.data.team.FakeTeamInvitationsRepository
import com.dordatro.desktop.core.data.team.FakeTeamMembersRepository
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.team.MembershipEffectiveState
import com.dordatro.desktop.core.domain.team.ProviderSyncStatus
import com.dordatro.desktop.core.domain.team.SeatConsumption
import com.dordatro.desktop.core.domain.team.TeamMember
import com.dordatro.desktop.core.domain.team.TeamMembersSnapshot
import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.core.domain.team.TeamSeatSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Who may administer the Team member list, and which rows offer removal and role changes. */
class TeamMemberPermissionsTest {
    private val organization = OrganizationId("00000000-0000-4000-8000-00000000000a")
    /**
     * The caller's principal; it is passed as currentPrincipalId and also given to the "me" row,
     * which is how that row is recognised as the caller's own.
     */
    private val self = PrincipalId("00000000-0000-4000-8000-0000000000p1")

    /**
     * The defaults make a row that offers every control: ACTIVE, synced, live seat and membership
     * version 3. memberId is the id, which is what removable() reports.
     */
    private fun member(
        id: String,
        role: TeamRole,
        state: MembershipEffectiveState = MembershipEffectiveState.ACTIVE,
        principal: PrincipalId = PrincipalId("principal-$id"),
        version: Long = 3,
    ) = TeamMember(
        principalId = principal,
        verifiedEmail = "$id@example.test",
        role = role,
        effectiveState = state,
        providerStatus = ProviderSyncStatus.Synced,
        deviceCount = 1,
        seatConsumption = SeatConsumption.LIVE,
        memberId = id,
        membershipVersion = version,
    )

    private val roster = TeamMembersSnapshot(
        TeamSeatSummary(organization, limit = 10, used = 5, reserved = 0),
        listOf(
            member("owner", TeamRole.OWNER),
            member("me", TeamRole.ADMIN, principal = self),
            member("active", TeamRole.MEMBER),
            member("paused", TeamRole.MEMBER, MembershipEffectiveState.SUSPENDED),
            member("gone", TeamRole.MEMBER, MembershipEffectiveState.REMOVED),
            member("unversioned", TeamRole.MEMBER, version = 0),
        ),
    )

    /**
     * Builds the view model on its own scope, waits up to ten seconds for the first Loaded state
     * and cancels the scope in finally, so a timeout still stops the model's coroutines.
     * withTimeout throws if Loaded never arrives.
     */
    private fun loaded(role: TeamRole, revocationEnabled: Boolean): TeamMembersUiState.Loaded = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            val model = TeamMembersViewModel(
                scope = scope,
                repository = FakeTeamMembersRepository(roster),
                organizationId = organization,
                invitationsRepository = FakeTeamInvitationsRepository(),
                currentRole = role,
                currentPrincipalId = self,
                revocationEnabled = revocationEnabled,
            )
            withTimeout(10_000) { model.uiState.first { it is TeamMembersUiState.Loaded } } as TeamMembersUiState.Loaded
        } finally {
            scope.cancel()
        }
    }

    /**
     * Member ids of rows whose removeAvailable is set, collected into a set so order does not
     * matter.
     */
    private fun TeamMembersUiState.Loaded.removable(): Set<String?> =
        members.filter { it.removeAvailable }.map { it.memberId }.toSet()

    @Test
    fun `owners and admins administer, members do not`() {
        assertTrue(loaded(TeamRole.OWNER, revocationEnabled = true).canAdminister)
        assertTrue(loaded(TeamRole.ADMIN, revocationEnabled = true).canAdminister)
        val asMember = loaded(TeamRole.MEMBER, revocationEnabled = true)
        assertFalse(asMember.canAdminister)
        assertEquals(emptySet(), asMember.removable())
    }

    /**
     * A SUSPENDED row still offers removal, so paused is expected alongside active.
     */
    @Test
    fun `removal is offered only for removable members other than the owner and oneself`() {
        // The owner row, the caller's own row, a removed member and a row without a known
        // membership version never offer removal.
        assertEquals(setOf("active", "paused"), loaded(TeamRole.ADMIN, revocationEnabled = true).removable())
    }

    @Test
    fun `removal stays off while revocation is disabled`() {
        // Even the owner gets no removal when revocationEnabled is false.
        assertEquals(emptySet(), loaded(TeamRole.OWNER, revocationEnabled = false).removable())
    }

    @Test
    fun `role changes skip the owner, inactive and unversioned rows`() {
        val rows = loaded(TeamRole.OWNER, revocationEnabled = true).members.associateBy { it.memberId }
        assertFalse(rows.getValue("owner").roleChangeAvailable)
        // Unlike removal, role change is withheld from the SUSPENDED paused row.
        assertFalse(rows.getValue("paused").roleChangeAvailable)
        assertFalse(rows.getValue("unversioned").roleChangeAvailable)
        assertTrue(rows.getValue("active").roleChangeAvailable)
    }
}
