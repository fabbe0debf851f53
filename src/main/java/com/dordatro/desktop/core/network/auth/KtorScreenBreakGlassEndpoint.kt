package com.dordatro.desktop.core.network.auth

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassContentRecoveryWrap
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassDeliveryCommit
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassDeliveryTarget
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassDeliveryTask
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassEndpoint
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassReady
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassReasonCode
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassRequestResult
import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get

// HTTP implementation of the break-glass endpoint: the request, task and commit calls.
@StabilityInferred(parameters = 0)
class KtorScreenBreakGlassEndpoint(
    private val http: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) : ScreenBreakGlassEndpoint {
    override suspend fun request(token: TeamControlToken, brainId: BrainId, requestId: String, reasonCode: ScreenBreakGlassReasonCode, expectedBrainAuthorizationVersion: Long): ScreenBreakGlassRequestResult {
        // The reason code goes over the wire as its enum constant name, so renaming a constant
        // changes the request payload.
        val value = post(token, path(brainId, "/break-glass"), "screen_break_glass_request", RequestDto(requestId, reasonCode.name, expectedBrainAuthorizationVersion), RequestDto.serializer(), RequestResultDto.serializer())
        return ScreenBreakGlassRequestResult(value.operationId, value.requestId, BrainId(value.brainId), value.state, value.operationVersion, value.expectedBrainAuthorizationVersion, value.notificationTaskId, value.replayed)
    }

    override suspend fun task(token: TeamControlToken, brainId: BrainId, operationId: String): ScreenBreakGlassDeliveryTask? {
        val body = send(token, "screen_break_glass_task") { bearerToken -> http.get(path(brainId, "/break-glass/" + operationId + "/task")) { bearer(bearerToken) } }
        // A response with no task yields null, meaning nothing is waiting for delivery; that is
        // not an error.
        val dto = decode("screen_break_glass_task", TaskEnvelopeDto.serializer(), body).task ?: return null
        // Only a screened task for the screen recovery domain that needs no fresh key is accepted;
        // any other combination throws IllegalArgumentException rather than being mapped.
        require(dto.mode == "SCREENED" && dto.recoveryDomain == "SCREEN_RECOVERY" && !dto.freshKeyRequired)
        // Key ids, the target X25519 public key and the wrapped key arrive as base64 text and are
        // decoded to bytes here.
        return ScreenBreakGlassDeliveryTask(dto.taskId, dto.operationId, dto.organizationId, dto.syncSpaceId, BrainId(dto.brainId), dto.epoch, dto.contentEpoch, dto.recoveryKeyVersion, b64d(dto.recoveryKeyId), dto.authorityAssignmentId, PrincipalId(dto.authorityPrincipalId), DeviceId(dto.authorityDeviceId), dto.expectedPolicyVersion, dto.expectedOperationVersion, dto.expectedRecoveryStateVersion, dto.expectedMembershipVersion, dto.expectedAccessVersion, dto.expectedDeviceAuthorizationVersion, dto.expectedBrainAuthorizationVersion, ScreenBreakGlassDeliveryTarget(DeviceId(dto.target.deviceId), b64d(dto.target.x25519PublicKey)), ScreenBreakGlassContentRecoveryWrap(dto.contentRecoveryWrap.recoveryKeyVersion, b64d(dto.contentRecoveryWrap.recoveryKeyId), b64d(dto.contentRecoveryWrap.wrappedKey), dto.contentRecoveryWrap.wrapAlgorithmVersion))
    }

    override suspend fun commit(token: TeamControlToken, commit: ScreenBreakGlassDeliveryCommit): ScreenBreakGlassReady {
        val task = commit.task
        // Every expected version from the task is sent back unchanged, together with its content
        // epoch, so the commit is tied to the exact state the task was issued against.
        val value = post(token, path(task.brainId, "/break-glass/" + task.operationId + "/commit"), "screen_break_glass_commit", CommitDto(task.taskId, task.authorityAssignmentId, task.expectedOperationVersion, task.expectedPolicyVersion, task.expectedRecoveryStateVersion, task.expectedMembershipVersion, task.expectedAccessVersion, task.expectedDeviceAuthorizationVersion, task.expectedBrainAuthorizationVersion, task.contentEpoch, commit.wrap.targetDeviceId.value, b64(commit.wrap.wrappedContentKey), commit.wrap.wrapAlgorithmVersion, b64(commit.signature)), CommitDto.serializer(), ReadyDto.serializer())
        return ScreenBreakGlassReady(value.operationId, BrainId(value.brainId), value.state, value.operationVersion, value.replayed)
    }

}
