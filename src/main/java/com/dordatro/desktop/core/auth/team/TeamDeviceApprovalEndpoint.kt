package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId

/**
 * Approval steps for a pending team device: a WorkOS-authenticated verification that yields a
 * control ticket, then ticket-authed reads and writes for the enrollment.
 */
interface TeamDeviceApprovalEndpoint {

    /**
     * Verifies, with the WorkOS bearer, that [deviceId] was displayed for [enrollmentId].
     * Returns a control ticket on success, or `null` otherwise.
     */
    suspend fun verifyDisplayed(
        workosBearer: String,
        enrollmentId: String,
        deviceId: DeviceId,
    ): String?

    /**
     * Reads the pending device for [enrollmentId] using a control ticket.
     */
    suspend fun read(controlToken: TeamControlToken, enrollmentId: String): TeamPendingDevice

    /**
     * Approves [enrollmentId] with the given [signature] using a control ticket.
     */
    suspend fun approve(controlToken: TeamControlToken, enrollmentId: String, signature: ByteArray): String?
}
