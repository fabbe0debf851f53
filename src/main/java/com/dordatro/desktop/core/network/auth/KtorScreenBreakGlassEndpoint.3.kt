package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.ScreenBreakGlassCapabilityTask
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassEndpoint
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassPermission
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassRecoveryGrant
import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.Base64
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.Serializable

/** Ktor adapter for the screen break-glass recovery-capability endpoints. */
class KtorScreenBreakGlassEndpoint(
    private val http: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) : ScreenBreakGlassEndpoint {
    /**
     * Property names are the JSON keys, so renaming a field changes the request body the server
     * receives.
     */
    @Serializable
    private class CapabilityRequestDto(
        val requestId: String,
        val operationVersion: Long,
        val brainAuthorizationVersion: Long,
        val membershipVersion: Long,
        val deviceAuthorizationVersion: Long,
        val recoveryKeyVersion: Long,
        val recoveryKeyId: String,
        val contentEpoch: Long,
        val clientTimestampMillis: Long,
        val signature: String,
    )

    /**
     * The expiry is relative seconds from the response and is passed through unchanged.
     */
    @Serializable
    private class CapabilityDto(
        val protocolVersion: String,
        val operationId: String,
        val brainId: String,
        val permissions: List<String>,
        val capability: String,
        val expiresInSeconds: Long,
    )

    @Serializable
    private class EmptyDto
    @Serializable
    private class CompleteDto

    override suspend fun capability(
        token: TeamControlToken,
        task: ScreenBreakGlassCapabilityTask,
        clientTimestampMillis: Long,
        signature: ByteArray,
    ): ScreenBreakGlassRecoveryGrant {
        val path = brainPath(task.brainId, "/break-glass/${task.operationId}/capability")
        val dto = post<CapabilityRequestDto, CapabilityDto>(
            token,
            path,
            "screen_break_glass_capability",
            CapabilityRequestDto(
                requestId = task.requestId,
                operationVersion = task.operationVersion,
                brainAuthorizationVersion = task.brainAuthorizationVersion,
                membershipVersion = task.membershipVersion,
                deviceAuthorizationVersion = task.deviceAuthorizationVersion,
                recoveryKeyVersion = task.recoveryKeyVersion,
                recoveryKeyId = encodeBase64Url(task.recoveryKeyId),
                contentEpoch = task.contentEpoch,
                clientTimestampMillis = clientTimestampMillis,
                signature = encodeBase64Url(signature),
            ),
            CapabilityRequestDto.serializer(),
            CapabilityDto.serializer(),
        )
        // Unknown names fail as malformed before the set check. Duplicates collapse in the linked
        // set, so ["A","A",...] still passes if all entries are present.
        val permissions = dto.permissions.mapTo(linkedSetOf()) { name ->
            ScreenBreakGlassPermission.entries.firstOrNull { it.name == name }
                ?: throw TeamSetupWire.malformed(logger, "screen_break_glass_capability", "unknown permission")
        }
        // The grant must carry exactly every ScreenBreakGlassPermission entry. A partial or
        // duplicated-down set fails this require with IllegalArgumentException, not a
        // malformed-wire error.
        require(permissions == ScreenBreakGlassPermission.entries.toSet()) { "recovery grant permission set mismatch" }
        return ScreenBreakGlassRecoveryGrant(
            protocolVersion = dto.protocolVersion,
            operationId = dto.operationId,
            brainId = BrainId(dto.brainId),
            targetDeviceId = task.targetDeviceId,
            permissions = permissions,
            capability = dto.capability,
            expiresInSeconds = dto.expiresInSeconds,
        )
    }

    override suspend fun complete(token: TeamControlToken, brainId: BrainId, operationId: String) {
        val path = brainPath(brainId, "/break-glass/$operationId/complete")
        // The body is "{}" and the decoded CompleteDto is discarded. Only a successful send and
        // parse matters.
        post<EmptyDto, CompleteDto>(
            token,
            path,
            "screen_break_glass_complete",
            EmptyDto(),
            EmptyDto.serializer(),
            CompleteDto.serializer(),
        )
    }

    private suspend fun <I, O> post(
        token: TeamControlToken,
        url: String,
        operation: String,
        input: I,
        inputSerializer: SerializationStrategy<I>,
        outputSerializer: kotlinx.serialization.DeserializationStrategy<O>,
    ): O {
        val body = send(token, operation) { value ->
            http.post(url) {
                bearer(value)
                contentType(ContentType.Application.Json)
                setBody(TeamSetupWire.json.encodeToString(inputSerializer, input))
            }
        }
        // The operation name labels logging and errors for both sending and decoding.
        return decode(operation, outputSerializer, body)
    }

    /** Runs [request] with the token's bearer value through the shared wire handling. */
    private suspend fun send(
        token: TeamControlToken,
        operation: String,
        request: suspend (String) -> HttpResponse,
    ): String {
        // The token value is read here and handed to the request lambda, which sets it as the
        // bearer header.
        return TeamSetupWire.send(logger, operation) { request(token.value) }
    }

    private fun <T> decode(
        operation: String,
        serializer: kotlinx.serialization.DeserializationStrategy<T>,
        body: String,
    ): T = TeamSetupWire.decode(logger, operation, serializer, body)

    private fun HttpRequestBuilder.bearer(value: String) {
        header("Authorization", "Bearer $value")
    }

    /**
     * baseUrl is joined directly with "/v1/...", so a trailing slash on it yields "//" in the
     * path.
     */
    private fun brainPath(brainId: BrainId, suffix: String): String =
        "$baseUrl/v1/team/brains/${brainId.value}$suffix"

    private fun encodeBase64Url(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun decodeBase64Url(value: String): ByteArray =
        try { Base64.getUrlDecoder().decode(value) } catch (t: IllegalArgumentException) {
            throw TeamSetupWire.malformed(logger, "screen_break_glass_decode", "malformed binary", t)
        }
}
