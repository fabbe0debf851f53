/*
 * Serializable record of an enrollment target device: id, name, platform and two public-key
 * strings.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentTargetDeviceDto(
    val deviceId: String,
    val displayName: String,
    val platform: String,
    val x25519PublicKey: String,
    val ed25519PublicKey: String,
)
