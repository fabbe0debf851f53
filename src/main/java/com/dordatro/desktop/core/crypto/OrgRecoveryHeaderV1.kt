/*
 * Holds a version 1 recovery header's decoded KDF, AEAD, ownership, key and timestamp fields.
 */
package com.dordatro.desktop.core.crypto

internal class OrgRecoveryHeaderV1(
    val kdfId: Int,
    val kdfIterations: Int,
    val kdfSalt: ByteArray,
    val aeadId: Int,
    val organizationId: String,
    val syncSpaceId: String,
    val keyId: ByteArray,
    val publicKey: ByteArray,
    val createdAtMillis: Long,
)
