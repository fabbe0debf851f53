/*
 * Describes one key delivery job for a principal in a sync space at a given epoch, naming the
 * authority device, expected versions and target devices.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId

/**
 * Generated equality compares every field, including the targets list element by element.
 */
data class MemberPrivateKeyDeliveryTask(
    val taskId: String,
    val organizationId: OrganizationId,
    val syncSpaceId: SyncSpaceId,
    val principalId: PrincipalId,
    val epoch: Long,
    val freshKeyRequired: Boolean,
    val authorityDeviceId: DeviceId,
    val expectedScopeVersion: Long,
    val expectedMembershipVersion: Long,
    val expectedDeviceAuthorizationVersion: Long,
    val targets: List<MemberPrivateKeyDeliveryTarget>,
)
