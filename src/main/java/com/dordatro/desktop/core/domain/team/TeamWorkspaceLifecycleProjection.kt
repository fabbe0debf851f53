/*
 * Holds one principal's membership, device authorization and entitlement states for an
 * organization's sync space as plain strings, each paired with a Long version.
 */
package com.dordatro.desktop.core.domain.team

import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId

data class TeamWorkspaceLifecycleProjection(
    val organizationId: OrganizationId,
    val syncSpaceId: SyncSpaceId,
    val principalId: PrincipalId,
    val membershipState: String,
    val membershipVersion: Long,
    val deviceAuthorizationState: String,
    val deviceAuthorizationVersion: Long,
    val entitlementStatus: String,
    val commercialPolicyVersion: Long,
    val providerCleanupStatus: String? = null,
)
