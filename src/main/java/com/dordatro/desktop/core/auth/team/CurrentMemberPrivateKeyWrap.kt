/*
 * Pairs a principal and epoch with wrapped key bytes; generated equality compares the array by
 * reference.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.PrincipalId

data class CurrentMemberPrivateKeyWrap(
    val principalId: PrincipalId,
    val epoch: Long,
    val wrappedKey: ByteArray,
    val wrapAlgorithmVersion: Int,
)
