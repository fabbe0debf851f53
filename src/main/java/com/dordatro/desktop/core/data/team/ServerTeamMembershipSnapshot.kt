/*
 * An immutable snapshot of one principal's server-side team membership, scoped to an organization
 * and sync space, with separate membership and device-authorization version counters.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId

/**
 * As a data class, equality covers every field, so snapshots that differ only in a version compare
 * unequal.
 */
data class ServerTeamMembershipSnapshot(
    val principalId: PrincipalId,
    val organizationId: OrganizationId,
    val syncSpaceId: SyncSpaceId,
    val provider: String,
    val providerEnvironment: String,
    val externalSubjectRef: String,
    val membershipVersion: Long,
    val deviceAuthorizationVersion: Long,
    val displayName: String,
    val providerOrganizationRef: String? = null,
)
