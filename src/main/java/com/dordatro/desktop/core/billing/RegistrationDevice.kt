/*
 * Device identity and display data with X25519 and Ed25519 public keys.
 */
package com.dordatro.desktop.core.billing

class RegistrationDevice(
    val deviceId: String,
    val displayName: String,
    val platform: String,
    val x25519PublicKey: ByteArray,
    val ed25519PublicKey: ByteArray,
)
