package com.dordatro.desktop.core.auth.team

/**
 * Zadanie dostarczenia recovery wraz z wrap-ami dla device-ów i podpisem.
 */
data class ScreenRecoveryDeliveryCommit(
    val task: ScreenRecoveryDeliveryTask,
    val wraps: List<ScreenRecoveryCapabilityWrap>,
    val signature: ByteArray,
)
