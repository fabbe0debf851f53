/*
 * Maps the screen break-glass recovery calls onto HTTP requests under brain-scoped paths below
 * baseUrl, each carrying the team control token as a bearer header. Each call goes through send,
 * which runs the request inside TeamSetupWire.send under an operation label, and decode then
 * parses the returned body string into a private serializable DTO; post adds JSON encoding of an
 * input DTO. Binary fields travel as URL-safe Base64 without padding: encoded on the way out,
 * decoded on the way in, with bad input reported as malformed. Responses are mapped into domain
 * types, with ids wrapped in BrainId, DeviceId or PrincipalId. The calls are linked by data:
 * commit returns the ids and expected versions from a task fetched by task, and capability echoes
 * the fields of a task fetched by capabilityTask.
 */
package com.dordatro.desktop.core.network.auth

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.auth.team.CurrentScreenBreakGlassWrap
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassCapabilityTask
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassContentRecoveryWrap
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassDeliveryCommit
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassDeliveryTarget
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassDeliveryTask
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassEndpoint
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassPermission
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassReady
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassReasonCode
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassRecoveryGrant
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassRequestResult
import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.Base64
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationStrategy

// HTTP implementation of the break-glass endpoint: the request, task and commit calls.
@StabilityInferred(parameters = 0)
internal class KtorScreenBreakGlassEndpoint(
    private val http: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) : ScreenBreakGlassEndpoint {
    /**
     * Sends the reason code as its enum name, so the server sees the Kotlin constant's name. Each
     * result field is copied across as it arrives, including the server's replayed flag.
     */
    override suspend fun request(token: TeamControlToken, brainId: BrainId, requestId: String, reasonCode: ScreenBreakGlassReasonCode, expectedBrainAuthorizationVersion: Long): ScreenBreakGlassRequestResult {
        val value = post(token, path(brainId, "/break-glass"), "screen_break_glass_request", RequestDto(requestId, reasonCode.name, expectedBrainAuthorizationVersion), RequestDto.serializer(), RequestResultDto.serializer())
        return ScreenBreakGlassRequestResult(value.operationId, value.requestId, BrainId(value.brainId), value.state, value.operationVersion, value.expectedBrainAuthorizationVersion, value.notificationTaskId, value.replayed)
    }

    /**
     * Returns null when the server's envelope holds a null task, so callers must handle "no task
     * yet" separately from errors.
     */
    override suspend fun task(token: TeamControlToken, brainId: BrainId, operationId: String): ScreenBreakGlassDeliveryTask? {
        val body = send(token, "screen_break_glass_task") { bearerToken -> http.get(path(brainId, "/break-glass/" + operationId + "/task")) { bearer(bearerToken) } }
        val dto = decode("screen_break_glass_task", TaskEnvelopeDto.serializer(), body).task ?: return null
        // Throws IllegalArgumentException for any task that is not SCREENED in the SCREEN_RECOVERY
        // domain, or that asks for a fresh key; such tasks are rejected here rather than handed to
        // the caller.
        require(dto.mode == "SCREENED" && dto.recoveryDomain == "SCREEN_RECOVERY" && !dto.freshKeyRequired)
        // Arguments are positional, so their order must match the constructor's parameter order.
        // Five Base64 fields are decoded: recoveryKeyId, the target's X25519 public key, and the
        // wrap's key id and wrapped key. Any malformed one aborts the call through
        // decodeBase64Url.
        return ScreenBreakGlassDeliveryTask(dto.taskId, dto.operationId, dto.organizationId, dto.syncSpaceId, BrainId(dto.brainId), dto.epoch, dto.contentEpoch, dto.recoveryKeyVersion, b64d(dto.recoveryKeyId), dto.authorityAssignmentId, PrincipalId(dto.authorityPrincipalId), DeviceId(dto.authorityDeviceId), dto.expectedPolicyVersion, dto.expectedOperationVersion, dto.expectedRecoveryStateVersion, dto.expectedMembershipVersion, dto.expectedAccessVersion, dto.expectedDeviceAuthorizationVersion, dto.expectedBrainAuthorizationVersion, ScreenBreakGlassDeliveryTarget(DeviceId(dto.target.deviceId), b64d(dto.target.x25519PublicKey)), ScreenBreakGlassContentRecoveryWrap(dto.contentRecoveryWrap.recoveryKeyVersion, b64d(dto.contentRecoveryWrap.recoveryKeyId), b64d(dto.contentRecoveryWrap.wrappedKey), dto.contentRecoveryWrap.wrapAlgorithmVersion))
    }

    /**
     * Only the wrap and the signature come from the caller; every id and expected version is taken
     * from commit.task, so the server checks them against the state it issued with that task.
     */
    override suspend fun commit(token: TeamControlToken, commit: ScreenBreakGlassDeliveryCommit): ScreenBreakGlassReady {
        val task = commit.task
        // The wrapped content key and the signature are sent as unpadded URL-safe Base64; the
        // target device id is sent as its raw string value.
        val value = post(token, path(task.brainId, "/break-glass/" + task.operationId + "/commit"), "screen_break_glass_commit", CommitDto(task.taskId, task.authorityAssignmentId, task.expectedOperationVersion, task.expectedPolicyVersion, task.expectedRecoveryStateVersion, task.expectedMembershipVersion, task.expectedAccessVersion, task.expectedDeviceAuthorizationVersion, task.expectedBrainAuthorizationVersion, task.contentEpoch, commit.wrap.targetDeviceId.value, b64(commit.wrap.wrappedContentKey), commit.wrap.wrapAlgorithmVersion, b64(commit.signature)), CommitDto.serializer(), ReadyDto.serializer())
        return ScreenBreakGlassReady(value.operationId, BrainId(value.brainId), value.state, value.operationVersion, value.replayed)
    }

    /**
     * expiresAt is kept as the string the server sent; no time parsing happens here.
     */
    override suspend fun wrap(token: TeamControlToken, brainId: BrainId, operationId: String): CurrentScreenBreakGlassWrap =
        send(token, "screen_break_glass_wrap") { bearer ->
            http.get(path(brainId, "/break-glass/$operationId/wrap")) {
                // The lambda parameter is a String with no invoke, so this call resolves to the
                // private HttpRequestBuilder.bearer extension with the token as its argument.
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
     * The envelope's task is declared non-null here, unlike in task, so a null or missing task
     * makes decode fail instead of returning null.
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

    /**
     * recoveryKeyId and signature hold URL-safe Base64 text; the other fields repeat the versions
     * from the capability task so the server can compare them.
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
     * Has no properties, so it serializes to an empty JSON object, used as the body of complete.
     */
    @Serializable
    private class EmptyDto

    /**
     * Echoes the capability task's versions, key id and epoch together with the caller's timestamp
     * and signature, then checks that the returned permission names match the enum exactly.
     */
    override suspend fun capability(
        token: TeamControlToken,
        task: ScreenBreakGlassCapabilityTask,
        clientTimestampMillis: Long,
        signature: ByteArray,
    ): ScreenBreakGlassRecoveryGrant {
        // Uses brainPath directly; path is only an alias for it, so both build the same URL.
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
        // mapTo into a LinkedHashSet keeps the server's order and folds duplicates, so a list
        // naming one permission twice yields that permission once. Any name outside the enum
        // throws the malformed-wire error.
        val permissions = dto.permissions.mapTo(linkedSetOf()) { name ->
            ScreenBreakGlassPermission.entries.firstOrNull { it.name == name }
                ?: throw TeamSetupWire.malformed(logger, "screen_break_glass_capability", "unknown permission")
        }
        // Every enum entry must be present: a response that omits even one permission fails with
        // IllegalArgumentException, and with unknown names already rejected, the set must equal
        // the full enum.
        require(permissions == ScreenBreakGlassPermission.entries.toSet()) { "recovery grant permission set mismatch" }
        // deviceId is taken from the task's target device, because the response DTO carries no
        // device id.
        return ScreenBreakGlassRecoveryGrant(
            protocolVersion = dto.protocolVersion,
            operationId = dto.operationId,
            brainId = BrainId(dto.brainId),
            deviceId = task.targetDeviceId,
            permissions = permissions,
            token = dto.capability,
            expiresInSeconds = dto.expiresInSeconds,
        )
    }

    /**
     * The decoded CompleteDto is discarded; the call either returns normally or throws from send
     * or decode, yet the body must still decode to operationId and state.
     */
    override suspend fun complete(token: TeamControlToken, brainId: BrainId, operationId: String) {
        val path = brainPath(brainId, "/break-glass/$operationId/complete")
        post<EmptyDto, CompleteDto>(
            token,
            path,
            "screen_break_glass_complete",
            EmptyDto(),
            EmptyDto.serializer(),
            CompleteDto.serializer(),
        )
    }

    /**
     * Generic over input and output so every POST in this class shares one encode, send and decode
     * path.
     */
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
                // Serializes the body to a string with TeamSetupWire.json and sets the JSON
                // content type explicitly, so the client needs no content-negotiation plugin for
                // this body.
                setBody(TeamSetupWire.json.encodeToString(inputSerializer, input))
            }
        }
        // The same operation label tags both the send and the decode, so logs and errors from one
        // call carry one name.
        return decode(operation, outputSerializer, body)
    }

    /** Runs [request] with the token's bearer value through the shared wire handling. */
    private suspend fun send(
        token: TeamControlToken,
        operation: String,
        request: suspend (String) -> HttpResponse,
    ): String {
        // Passes the raw token string into the request lambda, which is the only place each
        // request attaches it as a bearer header.
        return TeamSetupWire.send(logger, operation) { request(token.token) }
    }

    /**
     * Delegates to TeamSetupWire.decode with this class's logger, so every parse failure is
     * handled in one shared place.
     */
    private fun <T> decode(
        operation: String,
        serializer: kotlinx.serialization.DeserializationStrategy<T>,
        body: String,
    ): T = TeamSetupWire.decode(logger, operation, serializer, body)

    /**
     * Builds the standard "Bearer <token>" Authorization header.
     */
    private fun HttpRequestBuilder.bearer(value: String) {
        header("Authorization", "Bearer $value")
    }

    /**
     * For brain id "b1" and suffix "/break-glass", this yields baseUrl +
     * "/v1/team/brains/b1/break-glass"; baseUrl must not end with a slash or the path gets a
     * double slash.
     */
    private fun brainPath(brainId: BrainId, suffix: String): String =
        "$baseUrl/v1/team/brains/${brainId.value}$suffix"

    /**
     * Short aliases used by the positional one-line call sites; they add no behavior.
     */
    private fun path(brainId: BrainId, suffix: String): String = brainPath(brainId, suffix)
    private fun b64(bytes: ByteArray): String = encodeBase64Url(bytes)
    private fun b64d(value: String): ByteArray = decodeBase64Url(value)

    /**
     * Uses the URL alphabet ("-" and "_") and drops "=" padding; two input bytes, for example,
     * become three characters instead of four.
     */
    private fun encodeBase64Url(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /**
     * Java's URL decoder accepts input with or without padding but throws IllegalArgumentException
     * on characters outside the URL alphabet or on bad lengths.
     */
    private fun decodeBase64Url(value: String): ByteArray =
        try { Base64.getUrlDecoder().decode(value) } catch (t: IllegalArgumentException) {
            // Rethrown as the wire's malformed error with the cause kept, always labelled
            // screen_break_glass_decode whichever call was decoding.
            throw TeamSetupWire.malformed(logger, "screen_break_glass_decode", "malformed binary", t)
        }

    /** Capability grant with its lifetime, protocol version, operation, brain and permissions. */
    @Serializable
    private data class CapabilityDto(
        val capability: String,
        val expiresInSeconds: Long,
        val protocolVersion: Int,
        val operationId: String,
        val brainId: String,
        val permissions: List<String>,
    )


    /**
     * Response shape of the capability task; recoveryKeyId is URL-safe Base64 and expiresAt stays
     * a string.
     */
    @Serializable
    private data class CapabilityTaskDto(
        val requestId: String,
        val operationId: String,
        val organizationId: String,
        val syncSpaceId: String,
        val brainId: String,
        val targetDeviceId: String,
        val recoveryKeyVersion: Long,
        val recoveryKeyId: String,
        val contentEpoch: Long,
        val operationVersion: Long,
        val brainAuthorizationVersion: Long,
        val membershipVersion: Long,
        val deviceAuthorizationVersion: Long,
        val expiresAt: String,
    )

    /**
     * The task here is non-nullable, unlike TaskEnvelopeDto, so a missing task fails decoding.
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


    /**
     * Response of complete; decoded only so that the body's shape is checked.
     */
    @Serializable
    private data class CompleteDto(
        val operationId: String,
        val state: String,
    )

    // Serializable DTO that carries a wrapped content recovery key and its version metadata.
    @Serializable
    private data class ContentRecoveryWrapDto(
        val recoveryKeyVersion: Long,
        val recoveryKeyId: String,
        val wrappedKey: String,
        val wrapAlgorithmVersion: Int,
    )


    /**
     * Current wrap for one operation; recoveryKeyId and wrappedContentKey are URL-safe Base64 and
     * are decoded when mapped.
     */
    @Serializable
    private data class CurrentWrapDto(
        val operationId: String,
        val brainId: String,
        val recoveryKeyVersion: Long,
        val recoveryKeyId: String,
        val contentEpoch: Long,
        val targetDeviceId: String,
        val wrappedContentKey: String,
        val wrapAlgorithmVersion: Int,
        val expiresAt: String,
    )

    /**
     * Result of commit; replayed is passed through unchanged to ScreenBreakGlassReady.
     */
    @Serializable
    private data class ReadyDto(
        val operationId: String,
        val brainId: String,
        val state: String,
        val operationVersion: Long,
        val replayed: Boolean,
    )

    /**
     * Body of request; reasonCode holds the enum constant's name.
     */
    @Serializable
    private data class RequestDto(
        val requestId: String,
        val reasonCode: String,
        val expectedBrainAuthorizationVersion: Long,
    )

    /**
     * Result of request; every field maps one to one onto ScreenBreakGlassRequestResult, with
     * brainId wrapped in BrainId.
     */
    @Serializable
    private data class RequestResultDto(val operationId: String, val requestId: String, val brainId: String, val state: String, val operationVersion: Long, val expectedBrainAuthorizationVersion: Long, val notificationTaskId: String, val replayed: Boolean)
    /**
     * Delivery target; x25519PublicKey is URL-safe Base64, decoded to bytes in task.
     */
    @Serializable
    private data class TargetDto(val deviceId: String, val x25519PublicKey: String)

    /**
     * Full delivery task as sent by the server; task checks mode, recoveryDomain and
     * freshKeyRequired before mapping, and the remaining fields are copied into the domain task.
     */
    @Serializable
    private data class TaskDto(
        val taskId: String, val operationId: String, val organizationId: String,
        val syncSpaceId: String, val brainId: String, val mode: String,
        val recoveryDomain: String, val epoch: Long, val contentEpoch: Long,
        val recoveryKeyVersion: Long, val recoveryKeyId: String,
        val authorityAssignmentId: String, val authorityPrincipalId: String, val authorityDeviceId: String,
        val expectedPolicyVersion: Long, val expectedOperationVersion: Long, val expectedRecoveryStateVersion: Long, val expectedMembershipVersion: Long,
        val expectedAccessVersion: Long,
        val expectedDeviceAuthorizationVersion: Long, val expectedBrainAuthorizationVersion: Long,
        val freshKeyRequired: Boolean, val target: TargetDto, val contentRecoveryWrap: ContentRecoveryWrapDto,
    )

    /** Serializable envelope that wraps a task; the `task` field is required but may be null. */
    @Serializable
    private data class TaskEnvelopeDto(val task: TaskDto?)
}
