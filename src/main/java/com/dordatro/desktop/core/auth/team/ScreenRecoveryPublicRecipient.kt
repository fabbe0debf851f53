/*
 * Holds a public key's bytes together with that key's version and id.
 */
package com.dordatro.desktop.core.auth.team

class ScreenRecoveryPublicRecipient(
    val publicKey: ByteArray,
    val keyVersion: Long,
    val keyId: ByteArray,
)
