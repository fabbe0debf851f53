/*
 * Holds the outcome of creating a screened brain: its id, mode, lifecycle and access states as
 * strings, desired role, three version numbers and the screen recovery key id bytes.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.team.TeamBrainMode
import com.dordatro.desktop.core.domain.team.TeamBrainRole

data class ScreenedBrainCreated(
    val brainId: BrainId,
    val mode: TeamBrainMode,
    val lifecycleState: String,
    val accessState: String,
    val desiredRole: TeamBrainRole,
    val brainAuthorizationVersion: Long,
    val accessAuthorizationVersion: Long,
    val screenRecoveryKeyVersion: Long,
    val screenRecoveryKeyId: ByteArray,
)
