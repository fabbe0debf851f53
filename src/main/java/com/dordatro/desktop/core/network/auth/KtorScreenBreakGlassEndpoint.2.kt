package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.CurrentScreenBreakGlassWrap
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassCapabilityTask
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassEndpoint
import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId

import io.ktor.client.HttpClient
import io.ktor.client.request.get

// Fetches the current screen break-glass wrap and capability task over HTTP.
// The helpers used here are declared in other parts of the class:
//   private suspend fun send(token: TeamControlToken, operation: String, request: suspend (String) -> HttpResponse): String
//   private fun <T> decode(operation: String, serializer: DeserializationStrategy<T>, body: String): T
//   private fun HttpRequestBuilder.bearer(value: String)
//   private fun b64d(value: String): ByteArray
//   private fun path(brainId: BrainId, suffix: String): String
class KtorScreenBreakGlassEndpoint(private val http: HttpClient) : ScreenBreakGlassEndpoint {
    /**
     * The same operation name goes to send and decode so both label this call alike. recoveryKeyId
     * and wrappedContentKey arrive as base64 text and are decoded to bytes here; the other fields
     * are copied as received.
     */
    override suspend fun wrap(token: TeamControlToken, brainId: BrainId, operationId: String): CurrentScreenBreakGlassWrap =
        send(token, "screen_break_glass_wrap") { bearer ->
            http.get(path(brainId, "/break-glass/$operationId/wrap")) {
                // The lambda's bearer is the string that send hands over, not token itself. A
                // String cannot be invoked, so this call goes to the HttpRequestBuilder bearer
                // extension.
                bearer(bearer)
            }
        }.let { body -> decode("screen_break_glass_wrap", CurrentWrapDto.serializer(), body) }.let { dto ->
            CurrentScreenBreakGlassWrap(
                operationId = dto.operationId,
                brainId = BrainId(dto.brainId),
                recoveryKeyVersion = dto.recoveryKeyVersion,
                recoveryKeyId = b64d(dto.recoveryKeyId),
                contentEpoch = dto.contentEpoch,
                targetDeviceId = DeviceId(dto.targetDeviceId),
                wrappedContentKey = b64d(dto.wrappedContentKey),
                wrapAlgorithmVersion = dto.wrapAlgorithmVersion,
                expiresAt = dto.expiresAt,
            )
        }
    /**
     * The response body is an envelope, and only its task field is mapped. The version counters
     * and expiresAt are passed through unchanged, and recoveryKeyId is base64-decoded as in wrap.
     */
    override suspend fun capabilityTask(token: TeamControlToken, brainId: BrainId, operationId: String): ScreenBreakGlassCapabilityTask =
        send(token, "screen_break_glass_capability_task") { bearer ->
            http.get(path(brainId, "/break-glass/$operationId/capability/task")) { bearer(bearer) }
        }.let { body -> decode("screen_break_glass_capability_task", CapabilityTaskEnvelopeDto.serializer(), body) }.task.let { dto ->
            ScreenBreakGlassCapabilityTask(
                requestId = dto.requestId,
                operationId = dto.operationId,
                organizationId = dto.organizationId,
                syncSpaceId = dto.syncSpaceId,
                brainId = BrainId(dto.brainId),
                targetDeviceId = DeviceId(dto.targetDeviceId),
                recoveryKeyVersion = dto.recoveryKeyVersion,
                recoveryKeyId = b64d(dto.recoveryKeyId),
                contentEpoch = dto.contentEpoch,
                operationVersion = dto.operationVersion,
                brainAuthorizationVersion = dto.brainAuthorizationVersion,
                membershipVersion = dto.membershipVersion,
                deviceAuthorizationVersion = dto.deviceAuthorizationVersion,
                expiresAt = dto.expiresAt,
            )
        }
}
