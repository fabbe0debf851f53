package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.PrincipalId

/**
 * Public key material of a device owned by a member principal.
 */
data class MemberPrivatePeer(
    val deviceId: DeviceId,
    val ownerPrincipalId: PrincipalId,
    val ed25519PublicKey: ByteArray,
    val chatPresentationVersion: Int? = null,
    val isCurrentTarget: Boolean = false,
)
