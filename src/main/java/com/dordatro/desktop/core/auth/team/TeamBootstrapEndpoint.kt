/*
 * Declares suspending calls for team setup bound to one device: a challenge is requested with a
 * bearer token and device id, and a proof commit is exchanged for a setup capability; the resume
 * pair has the same shape.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.DeviceId

interface TeamBootstrapEndpoint {
    suspend fun requestChallenge(workosBearer: String, deviceId: DeviceId): TeamDeviceScopedChallenge
    suspend fun commit(request: TeamDeviceProofCommit): TeamSetupCapability
    suspend fun requestResumeChallenge(workosBearer: String, deviceId: DeviceId): TeamDeviceScopedChallenge
    suspend fun resume(request: TeamDeviceProofCommit): TeamSetupCapability
}
