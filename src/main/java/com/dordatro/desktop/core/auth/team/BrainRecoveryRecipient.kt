/*
 * As a plain class, equality compares instances; it carries a public key with its version and id.
 */
package com.dordatro.desktop.core.auth.team

class BrainRecoveryRecipient(
    val publicKey: ByteArray,
    val keyVersion: Long,
    val keyId: ByteArray,
)
