/*
 * Holds one key-delivery job for a brain at a given epoch as plain immutable data: the issuing
 * authority's principal and device, the delivery targets, the recovery recipient and domain, and
 * several expected version numbers stored alongside them.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.team.TeamBrainMode

/**
 * As a data class, tasks with equal fields compare equal, and copy() can change single fields; the
 * nullable fields default to null and freshKeyRequired to false, so callers may omit them.
 */
data class BrainKeyDeliveryTask(
    val taskId: String,
    val organizationId: String,
    val syncSpaceId: String? = null,
    val brainId: BrainId,
    val epoch: Long,
    val authorityPrincipalId: String,
    val authorityDeviceId: DeviceId,
    val expectedScopeVersion: Long,
    val expectedMembershipVersion: Long,
    val expectedAccessVersion: Long,
    val expectedDeviceAuthorizationVersion: Long,
    val freshKeyRequired: Boolean = false,
    val targets: List<BrainKeyDeliveryTarget>,
    val recovery: BrainRecoveryRecipient,
    val recoverySource: BrainRecoverySource? = null,
    val mode: TeamBrainMode,
    val recoveryDomain: String,
    val authorityAssignmentId: String? = null,
    val expectedPolicyVersion: Long? = null,
    val expectedRecoveryStateVersion: Long? = null,
    val authorityKind: ScreenedBrainTaskAuthorityKind? = null,
    val authorityAccessId: String? = null,
    val expectedAuthorityAccessVersion: Long? = null,
)
