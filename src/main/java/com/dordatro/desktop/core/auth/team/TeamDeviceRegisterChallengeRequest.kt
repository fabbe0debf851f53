/*
 * Input to requestChallenge, the first registration step, which carries the device's identifier,
 * both public keys, display name and platform.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId

class TeamDeviceRegisterChallengeRequest(
    val workosBearer: String,
    val deviceId: DeviceId,
    val x25519PublicKey: ByteArray,
    val ed25519PublicKey: ByteArray,
    val displayName: String,
    val platform: TeamDevicePlatform,
)
