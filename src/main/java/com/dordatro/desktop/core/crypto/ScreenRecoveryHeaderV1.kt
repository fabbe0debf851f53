/*
 * Holds header fields: KDF id, iterations and salt, AEAD id, scope ids, mode, key version and id,
 * public key, creation millis.
 */
package com.dordatro.desktop.core.crypto

/**
 * Not a data class, so equality is by reference.
 */
class ScreenRecoveryHeaderV1(
    val kdfId: Int,
    val kdfIterations: Int,
    val kdfSalt: ByteArray,
    val aeadId: Int,
    val organizationId: String,
    val syncSpaceId: String,
    val brainId: String,
    val mode: String,
    val keyVersion: Long,
    val keyId: ByteArray,
    val publicKey: ByteArray,
    val createdAtMillis: Long,
)
