/*
 * Holds an organization's wrapped recovery capability with its recovery key version, key id and
 * wrap algorithm version.
 */
package com.dordatro.desktop.core.auth.team

data class CurrentRecoveryAuthorityDeviceWrap(
    val organizationId: String,
    val recoveryKeyVersion: Long,
    val recoveryKeyId: ByteArray,
    val wrappedRecoveryCapability: ByteArray,
    val wrapAlgorithmVersion: Int,
)
