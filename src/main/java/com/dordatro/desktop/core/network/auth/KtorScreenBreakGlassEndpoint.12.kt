package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.ScreenBreakGlassEndpoint
import kotlinx.serialization.Serializable

/**
 * Only recorder is internal, so code in this module can reach it.
 */
class KtorScreenBreakGlassEndpoint(
    private val requests: OwnerBoundScreenedRequests,
    internal val recorder: BrokerOutboxRecorder,
    private val limits: BrokerTransportLimits
) : ScreenBreakGlassEndpoint {

    /**
     * Property names double as serialized field names, so renaming one changes the wire format for
     * every DTO here.
     */
    @Serializable
    private data class RequestResultDto(val operationId: String, val requestId: String, val brainId: String, val state: String, val operationVersion: Long, val expectedBrainAuthorizationVersion: Long, val notificationTaskId: String, val replayed: Boolean)
    @Serializable
    private data class TaskDto(val taskId: String, val operationId: String)
    @Serializable
    private data class TargetDto(val deviceId: String, val x25519PublicKey: String)
}
