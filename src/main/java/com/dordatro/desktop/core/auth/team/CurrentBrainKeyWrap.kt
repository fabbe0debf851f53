/*
 * Ties wrapped key bytes to one brain and epoch, with its mode and recovery domain; no field has a
 * default.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.team.TeamBrainMode

data class CurrentBrainKeyWrap(
    val brainId: BrainId,
    val epoch: Long,
    val wrappedKey: ByteArray,
    val wrapAlgorithmVersion: Int,
    val mode: TeamBrainMode,
    val recoveryDomain: String,
)
