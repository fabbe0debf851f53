/*
 * Pairs a device id with that device's X25519 public key bytes.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId

data class OrganizationDirectoryTarget(
    val deviceId: DeviceId,
    val x25519PublicKey: ByteArray,
)
