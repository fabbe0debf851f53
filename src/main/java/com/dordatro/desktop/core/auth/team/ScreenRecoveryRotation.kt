/*
 * Holds the result of one rotation request for a brain: its recovery key version and id, the
 * recovery state and its version, and a replayed flag.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.BrainId

data class ScreenRecoveryRotation(
    val requestId: String,
    val brainId: BrainId,
    val recoveryKeyVersion: Long,
    val recoveryKeyId: ByteArray,
    val recoveryState: String,
    val recoveryStateVersion: Long,
    val replayed: Boolean,
)
