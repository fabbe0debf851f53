/*
 * As a data class without defaults, every field, including the wrap algorithm version, must be
 * given.
 */
package com.dordatro.desktop.core.auth.team

data class BrainRecoverySource(
    val recoveryKeyVersion: Long,
    val recoveryKeyId: ByteArray,
    val wrappedKey: ByteArray,
    val wrapAlgorithmVersion: Int,
)
