package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.ScreenBreakGlassEndpoint
import kotlinx.serialization.Serializable

/**
 * Wire types are private, so their JSON shapes stay inside this class and callers see only the
 * ScreenBreakGlassEndpoint contract.
 */
class KtorScreenBreakGlassEndpoint : ScreenBreakGlassEndpoint {

    /**
     * The property name is the JSON key, so this matches a body shaped {"task": {...}}; renaming
     * task changes the wire format.
     */
    @Serializable
    private data class CapabilityTaskEnvelopeDto(val task: CapabilityTaskDto)

    // Commit payload: the versions the caller expects, the target device and its wrapped content key.
    @Serializable
    private data class CommitDto(
        val taskId: String,
        val authorityAssignmentId: String,
        val expectedOperationVersion: Long,
        val expectedPolicyVersion: Long,
        val expectedRecoveryStateVersion: Long,
        val expectedMembershipVersion: Long,
        val expectedAccessVersion: Long,
        val expectedDeviceAuthorizationVersion: Long,
        val expectedBrainAuthorizationVersion: Long,
        val contentEpoch: Long,
        val targetDeviceId: String,
        val wrappedContentKey: String,
        val wrapAlgorithmVersion: Int,
        val signature: String,
    )

}
