/*
 * Bundles challenge id, device id, nonce, client timestamp in milliseconds and signature.
 */
package com.dordatro.desktop.core.billing

class RegistrationProof(
    val challengeId: String,
    val deviceId: String,
    val nonce: ByteArray,
    val clientTimestampMillis: Long,
    val signature: ByteArray,
)
