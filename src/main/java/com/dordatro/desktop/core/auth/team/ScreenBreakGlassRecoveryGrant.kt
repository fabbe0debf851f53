/*
 * Carries a recovery token with its lifetime in seconds, protocol version, target operation,
 * brain, device and permitted actions.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId

/**
 * A plain class, not a data class, so equality is by identity.
 */
class ScreenBreakGlassRecoveryGrant internal constructor(
    val token: String,
    val expiresInSeconds: Long,
    val protocolVersion: Int,
    val operationId: String,
    val brainId: BrainId,
    val deviceId: DeviceId,
    val permissions: Set<ScreenBreakGlassPermission>,
) {
    /** Redacted so the token never ends up in logs. */
    override fun toString(): String = "ScreenBreakGlassRecoveryGrant(REDACTED)"
}
