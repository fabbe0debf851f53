/*
 * Input to commit, the second registration step, which carries the signature for a challenge that
 * requestChallenge returned.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId

class TeamDeviceProofCommit(
    val workosBearer: String,
    val challengeId: String,
    val deviceId: DeviceId,
    val syncSpaceId: SyncSpaceId,
    val nonce: ByteArray,
    val clientTimestampMillis: Long,
    val signature: ByteArray,
)
