package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.ScreenBreakGlassEndpoint
import kotlinx.serialization.Serializable

/**
 * Wire bodies are private serializable DTOs, so each property name becomes a JSON key; renaming
 * one changes the payload.
 */
class KtorScreenBreakGlassEndpoint : ScreenBreakGlassEndpoint {

    // Request body that commits a wrapped content key for a target device,
    // guarded by the expected versions of the related server-side records.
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

    /**
     * State stays a plain String, so any value deserializes here without being checked against a
     * fixed set.
     */
    @Serializable
    private data class CompleteDto(
        val operationId: String,
        val state: String,
    )
}
