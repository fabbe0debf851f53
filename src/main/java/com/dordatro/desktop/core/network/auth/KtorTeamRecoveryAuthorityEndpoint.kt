/*
 * Calls the server's recovery-authority routes over Ktor HTTP and turns their JSON replies into
 * domain values. Each call sends a bearer-authenticated request under one base path through
 * TeamSetupWire.send and reads the reply body with TeamSetupWire.decode, both tagged with an
 * operation name. Replies that disagree with the request or carry bad fields are thrown as
 * TeamSetupWire.malformed errors. Binary fields cross the wire as URL-safe Base64. Grant and
 * revoke share one mutation path that maps a reply to Refused or Applied.
 */
package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.CurrentRecoveryAuthorityDeviceWrap
import com.dordatro.desktop.core.auth.team.RecoveryAuthorityAssignment
import com.dordatro.desktop.core.auth.team.RecoveryAuthorityDeliveryTask
import com.dordatro.desktop.core.auth.team.RecoveryAuthorityDeviceWrap
import com.dordatro.desktop.core.auth.team.RecoveryAuthorityMutationOutcome
import com.dordatro.desktop.core.auth.team.RecoveryAuthorityMutationRefusal
import com.dordatro.desktop.core.auth.team.RecoveryAuthorityTarget
import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.auth.team.TeamRecoveryAuthorityEndpoint
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.Serializable
import java.util.Base64

/** HTTP adapter for the team recovery-authority routes. */
class KtorTeamRecoveryAuthorityEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) : TeamRecoveryAuthorityEndpoint {
    /**
     * Reads whether the target principal holds recovery authority from a GET on that principal's
     * assignment URL.
     */
    override suspend fun assignment(
        controlToken: TeamControlToken,
        targetPrincipalId: PrincipalId,
    ): RecoveryAuthorityAssignment {
        val dto = TeamSetupWire.decode(
            logger,
            "team_recovery_authority_assignment",
            AssignmentDto.serializer(),
            TeamSetupWire.send(logger, "team_recovery_authority_assignment") {
                httpClient.get(assignmentUrl(targetPrincipalId)) { bearer(controlToken) }
            },
        )
        // The reply must echo the requested principal id, so a reply that names any other
        // principal is thrown as malformed rather than reported.
        if (dto.targetPrincipalId != targetPrincipalId.value) {
            throw TeamSetupWire.malformed(
                logger,
                "team_recovery_authority_assignment",
                "recovery authority assignment target mismatch",
            )
        }
        return RecoveryAuthorityAssignment(targetPrincipalId, dto.assigned)
    }

    /**
     * Grant sends a POST to the same assignment URL that assignment reads, and both grant and
     * revoke share mutation's reply rules.
     */
    override suspend fun grant(
        controlToken: TeamControlToken,
        targetPrincipalId: PrincipalId,
    ): RecoveryAuthorityMutationOutcome =
        mutation("grant") { httpClient.post(assignmentUrl(targetPrincipalId)) { bearer(controlToken) } }

    /**
     * Revoke sends a DELETE to that assignment URL.
     */
    override suspend fun revoke(
        controlToken: TeamControlToken,
        targetPrincipalId: PrincipalId,
    ): RecoveryAuthorityMutationOutcome =
        mutation("revoke") { httpClient.delete(assignmentUrl(targetPrincipalId)) { bearer(controlToken) } }

    /**
     * The envelope's task may be null, which yields null for nothing pending. Otherwise task()
     * converts it, and a bad Base64 field there throws.
     */
    override suspend fun pendingTask(controlToken: TeamControlToken): RecoveryAuthorityDeliveryTask? = TeamSetupWire.decode(
        logger,
        "team_recovery_authority_task",
        TaskEnvelopeDto.serializer(),
        TeamSetupWire.send(logger, "team_recovery_authority_task") {
            httpClient.get(url("/task")) { bearer(controlToken) }
        },
    ).task?.task()

    /**
     * Sends back the task id and the task's three expected versions, one wrap entry per supplied
     * device wrap, and the signature. The reply passes through send only, and no body is decoded.
     */
    override suspend fun commit(
        controlToken: TeamControlToken,
        task: RecoveryAuthorityDeliveryTask,
        wraps: List<RecoveryAuthorityDeviceWrap>,
        signature: ByteArray,
    ) {
        TeamSetupWire.send(logger, "team_recovery_authority_commit") {
            httpClient.post(url("/commit")) {
                bearer(controlToken)
                contentType(ContentType.Application.Json)
                // The body is encoded by hand with TeamSetupWire.json, and the content type is set
                // to match. Byte fields go out as unpadded URL-safe Base64.
                setBody(
                    TeamSetupWire.json.encodeToString(
                        CommitDto.serializer(),
                        CommitDto(
                            task.taskId,
                            task.expectedPolicyVersion,
                            task.expectedMembershipVersion,
                            task.expectedDeviceAuthorizationVersion,
                            wraps.map { WrapDto(it.targetDeviceId.value, it.wrappedRecoveryCapability.encode(), it.wrapAlgorithmVersion) },
                            signature.encode(),
                        ),
                    ),
                )
            }
        }
    }

    /**
     * Fetches the wrap stored for the calling device. The key id and the wrapped capability are
     * decoded from Base64 here, so a bad value throws before the domain object is built.
     */
    override suspend fun currentWrap(controlToken: TeamControlToken): CurrentRecoveryAuthorityDeviceWrap {
        val dto = TeamSetupWire.decode(
            logger,
            "team_recovery_authority_wrap",
            CurrentWrapDto.serializer(),
            TeamSetupWire.send(logger, "team_recovery_authority_wrap") {
                httpClient.get(url("/wrap")) { bearer(controlToken) }
            },
        )
        return CurrentRecoveryAuthorityDeviceWrap(
            dto.organizationId,
            dto.recoveryKeyVersion,
            dto.recoveryKeyId.decode(),
            dto.wrappedRecoveryCapability.decode(),
            dto.wrapAlgorithmVersion,
        )
    }

    @Serializable
    private data class AssignmentDto(val targetPrincipalId: String, val assigned: Boolean)

    @Serializable
    private data class TaskEnvelopeDto(val task: TaskDto?)
    @Serializable
    private data class TaskDto(
        val taskId: String,
        val organizationId: String,
        val recoveryKeyVersion: Long,
        val recoveryKeyId: String,
        val authorityPrincipalId: String,
        val authorityDeviceId: String,
        val expectedPolicyVersion: Long,
        val expectedMembershipVersion: Long,
        val expectedDeviceAuthorizationVersion: Long,
        val targets: List<TargetDto>,
    )
    @Serializable
    private data class TargetDto(val deviceId: String, val x25519PublicKey: String)
    @Serializable
    private data class CommitDto(
        val taskId: String,
        val expectedPolicyVersion: Long,
        val expectedMembershipVersion: Long,
        val expectedDeviceAuthorizationVersion: Long,
        val wraps: List<WrapDto>,
        val signature: String,
    )
    @Serializable
    private data class WrapDto(
        val targetDeviceId: String,
        val wrappedRecoveryCapability: String,
        val wrapAlgorithmVersion: Int,
    )
    @Serializable
    private data class CurrentWrapDto(
        val organizationId: String,
        val recoveryKeyVersion: Long,
        val recoveryKeyId: String,
        val wrappedRecoveryCapability: String,
        val wrapAlgorithmVersion: Int,
    )
    /**
     * A refusal carries ok=false with a reason. A success carries ok=true with changed and audited
     * and no reason. The null defaults let absent fields decode, and mutation then checks which
     * combination arrived.
     */
    @Serializable
    private data class MutationDto(
        val ok: Boolean,
        val changed: Boolean? = null,
        val audited: Boolean? = null,
        val reason: String? = null,
    )

    /**
     * Device ids are wrapped as DeviceId. The recovery key id and each target's X25519 public key
     * are decoded from Base64 into bytes.
     */
    private fun TaskDto.task() = RecoveryAuthorityDeliveryTask(
        taskId,
        organizationId,
        recoveryKeyVersion,
        recoveryKeyId.decode(),
        authorityPrincipalId,
        DeviceId(authorityDeviceId),
        expectedPolicyVersion,
        expectedMembershipVersion,
        expectedDeviceAuthorizationVersion,
        targets.map { RecoveryAuthorityTarget(DeviceId(it.deviceId), it.x25519PublicKey.decode()) },
    )

    /**
     * Every request in this class carries the control token as an Authorization Bearer header.
     */
    private fun HttpRequestBuilder.bearer(token: TeamControlToken) {
        header("Authorization", "Bearer ${token.token}")
    }

    private suspend fun mutation(
        operation: String,
        request: suspend () -> HttpResponse,
    ): RecoveryAuthorityMutationOutcome {
        val dto = TeamSetupWire.decode(
            logger,
            "team_recovery_authority_$operation",
            MutationDto.serializer(),
            TeamSetupWire.send(logger, "team_recovery_authority_$operation") { request() },
        )
        // For example, {"ok":false,"reason":"N"} gives Refused with the entry whose name equals N.
        // A reason that is missing or matches no entry throws.
        // {"ok":true,"changed":true,"audited":false} gives Applied(true, false).
        return if (!dto.ok) {
            // The refusal reason must name a known refusal entry.
            RecoveryAuthorityMutationOutcome.Refused(
                RecoveryAuthorityMutationRefusal.entries.firstOrNull { it.name == dto.reason }
                    ?: throw TeamSetupWire.malformed(
                        logger,
                        "team_recovery_authority_$operation",
                        "unknown recovery authority refusal",
                    ),
            )
        } else if (dto.changed != null && dto.audited != null && dto.reason == null) {
            RecoveryAuthorityMutationOutcome.Applied(dto.changed, dto.audited)
        } else {
            throw TeamSetupWire.malformed(
                logger,
                "team_recovery_authority_$operation",
                "malformed recovery authority success",
            )
        }
    }

    /**
     * With base URL B, url("/task") gives B/v1/team/recovery-authority/task.
     */
    private fun url(suffix: String) = "$baseUrl/v1/team/recovery-authority$suffix"
    /**
     * The principal's value is placed into the path as it is, forming the last segment under
     * /assignments/.
     */
    private fun assignmentUrl(target: PrincipalId) = url("/assignments/${target.value}")
    /**
     * Output has no '=' padding, so two bytes become three characters instead of four.
     */
    private fun ByteArray.encode(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(this)
    /**
     * The URL decoder also reads unpadded input, which matches encode.
     */
    private fun String.decode(): ByteArray = try {
        Base64.getUrlDecoder().decode(this)
    } catch (failure: IllegalArgumentException) {
        throw TeamSetupWire.malformed(
            logger,
            "team_recovery_authority_decode",
            "malformed binary field",
            failure,
        )
    }
}
