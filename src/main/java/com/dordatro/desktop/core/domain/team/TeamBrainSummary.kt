/*
 * Immutable snapshot of one team brain's name, roles, access, authorization versions and key
 * status; brainId, lifecycle, accessState and both version numbers must be given and are non-null.
 */
package com.dordatro.desktop.core.domain.team

import com.dordatro.desktop.core.domain.ids.BrainId

/**
 * desiredRole and effectiveRole are separate nullable fields, so they can differ; decryptedName
 * may be null.
 */
data class TeamBrainSummary(
    val brainId: BrainId,
    val decryptedName: String?,
    val lifecycle: TeamBrainLifecycle,
    val desiredRole: TeamBrainRole?,
    val effectiveRole: TeamBrainRole?,
    val accessState: TeamBrainAccessState,
    val brainAuthorizationVersion: Long,
    val accessAuthorizationVersion: Long,
    val mode: TeamBrainMode = TeamBrainMode.NORMAL,
    val restricted: Boolean = false,
    val keyDeliveryPending: Boolean = false,
    val keyState: TeamBrainKeyState? = null,
    val keyEpoch: Long? = null,
)
