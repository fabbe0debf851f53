/*
 * Same fields as the recovery source, but a plain class whose algorithm version defaults to 1.
 */
package com.dordatro.desktop.core.auth.team

class BrainRecoveryWrap(
    val recoveryKeyVersion: Long,
    val recoveryKeyId: ByteArray,
    val wrappedKey: ByteArray,
    val wrapAlgorithmVersion: Int = 1,
)
