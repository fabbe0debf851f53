package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.domain.ids.DeviceId

/** This install's public identity: its device id and raw 32-byte X25519 and Ed25519 public keys. */
class DeviceIdentity(
    val deviceId: DeviceId,
    val x25519PublicKey: ByteArray,
    val ed25519PublicKey: ByteArray,
)
