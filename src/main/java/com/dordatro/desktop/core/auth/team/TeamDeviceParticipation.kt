/*
 * Holds what TeamDeviceRegistrationEndpoint.commit returns: the device's enrollment and
 * authorization state within one sync space.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId

/**
 * The three enrollment fields default to null, so a result can leave them out.
 */
data class TeamDeviceParticipation(
    val deviceId: DeviceId,
    val syncSpaceId: SyncSpaceId,
    val enrollmentState: String,
    val authorizationState: TeamDeviceAuthorizationState,
    val authorizationVersion: Long,
    val globalState: String,
    val created: Boolean,
    val enrollmentId: String? = null,
    val enrollmentNonce: ByteArray? = null,
    val enrollmentExpiresAtMillis: Long? = null,
)
