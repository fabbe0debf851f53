package com.dordatro.desktop.core.auth.team

/** Public key material of a pending device. */
class TeamPendingDeviceKeys(
    val x25519PublicKey: ByteArray,
    val ed25519PublicKey: ByteArray
)
