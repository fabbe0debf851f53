/*
 * Holds a wrapped key tagged with a recovery key version and id, plus an algorithm version that
 * must be given.
 */
package com.dordatro.desktop.core.auth.team

data class ScreenBreakGlassContentRecoveryWrap(
    val recoveryKeyVersion: Long,
    val recoveryKeyId: ByteArray,
    val wrappedKey: ByteArray,
    val wrapAlgorithmVersion: Int,
)
