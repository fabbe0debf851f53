/*
 * Talks to the team member-private key HTTP API with Ktor: it fetches a pending key-delivery task,
 * commits signed key wraps, reads the caller's current wrapped key and lists peer devices. Each
 * public call builds a bearer-authenticated request and runs it through send, which hands it to
 * TeamSetupWire.send with an operation label. Responses are decoded by TeamSetupWire.decode into
 * private DTOs, which are then mapped into domain types. Binary values cross the wire as URL-safe
 * Base64 without padding. The only state is the injected client, base URL and logger, so calls
 * need no particular order.
 */
package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.CurrentMemberPrivateKeyWrap
import com.dordatro.desktop.core.auth.team.MemberPrivateKeyDeliveryCommit
import com.dordatro.desktop.core.auth.team.MemberPrivateKeyDeliveryTarget
import com.dordatro.desktop.core.auth.team.MemberPrivateKeyDeliveryTask
import com.dordatro.desktop.core.auth.team.MemberPrivatePeer
import com.dordatro.desktop.core.auth.team.MemberPrivatePeers
import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.auth.team.TeamMemberPrivateEndpoint
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import java.util.Base64

class KtorTeamMemberPrivateEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) : TeamMemberPrivateEndpoint {
    @Serializable private data class TargetDto(val deviceId: String, val x25519PublicKey: String)
    @Serializable private data class TaskDto(
        val taskId: String,
        val organizationId: String,
        val syncSpaceId: String,
        val principalId: String,
        val epoch: Long,
        val freshKeyRequired: Boolean,
        val authorityDeviceId: String,
        val expectedScopeVersion: Long,
        val expectedMembershipVersion: Long,
        val expectedDeviceAuthorizationVersion: Long,
        val targets: List<TargetDto>,
    )
    /**
     * The task defaults to null, so a body that omits the task or sets it to null still decodes,
     * and pendingTask then returns null.
     */
    @Serializable private data class TaskEnvelopeDto(val task: TaskDto? = null)
    @Serializable private data class WrapDto(val targetDeviceId: String, val wrappedKey: String, val wrapAlgorithmVersion: Int)
    @Serializable private data class CommitDto(
        val taskId: String,
        val expectedScopeVersion: Long,
        val expectedMembershipVersion: Long,
        val expectedDeviceAuthorizationVersion: Long,
        val wraps: List<WrapDto>,
        val signature: String,
    )
    @Serializable private data class CurrentWrapDto(
        val principalId: String,
        val epoch: Long,
        val wrappedKey: String,
        val wrapAlgorithmVersion: Int,
    )
    /**
     * The two optional fields decode as null when absent; peers turns a null isCurrentTarget into
     * false.
     */
    @Serializable private data class PeerDto(
        val deviceId: String,
        val ed25519PublicKey: String,
        val ownerPrincipalId: String,
        val chatPresentationVersion: Int? = null,
        val isCurrentTarget: Boolean? = null,
    )
    @Serializable private data class PeersDto(val principalId: String, val peers: List<PeerDto>)

    override suspend fun pendingTask(controlToken: TeamControlToken): MemberPrivateKeyDeliveryTask? {
        val body = send(controlToken, "team_member_private_key_task") { token ->
            httpClient.get(url("/key/task")) { bearer(token) }
        }
        // A missing task short-circuits to null; otherwise each target's X25519 key is
        // Base64-decoded, and any malformed key aborts the whole task with the error from
        // decodeBinary.
        return decode("team_member_private_key_task", TaskEnvelopeDto.serializer(), body).task?.let { task ->
            MemberPrivateKeyDeliveryTask(
                taskId = task.taskId,
                organizationId = OrganizationId(task.organizationId),
                syncSpaceId = SyncSpaceId(task.syncSpaceId),
                principalId = PrincipalId(task.principalId),
                epoch = task.epoch,
                freshKeyRequired = task.freshKeyRequired,
                authorityDeviceId = DeviceId(task.authorityDeviceId),
                expectedScopeVersion = task.expectedScopeVersion,
                expectedMembershipVersion = task.expectedMembershipVersion,
                expectedDeviceAuthorizationVersion = task.expectedDeviceAuthorizationVersion,
                targets = task.targets.map {
                    MemberPrivateKeyDeliveryTarget(DeviceId(it.deviceId), it.x25519PublicKey.decodeBinary())
                },
            )
        }
    }

    /**
     * The response body is discarded, so whether a commit succeeds depends only on how
     * TeamSetupWire.send treats the response.
     */
    override suspend fun commit(
        controlToken: TeamControlToken,
        commit: MemberPrivateKeyDeliveryCommit,
    ) {
        send(controlToken, "team_member_private_key_commit") { token ->
            httpClient.post(url("/key/commit")) {
                bearer(token)
                contentType(ContentType.Application.Json)
                // The body is serialized to a string with TeamSetupWire.json and labelled as JSON
                // by hand, with the DTO built from the domain commit by toDto.
                setBody(TeamSetupWire.json.encodeToString(CommitDto.serializer(), commit.toDto()))
            }
        }
    }

    override suspend fun currentWrap(controlToken: TeamControlToken): CurrentMemberPrivateKeyWrap? {
        val body = send(controlToken, "team_member_private_key_wrap") { token ->
            httpClient.get(url("/key/wrap")) { bearer(token) }
        }
        // The wrapped key is Base64-decoded; the principal, epoch and algorithm version are passed
        // through unchanged.
        return decode("team_member_private_key_wrap", CurrentWrapDto.serializer(), body).let { wrap ->
            CurrentMemberPrivateKeyWrap(
                PrincipalId(wrap.principalId),
                wrap.epoch,
                wrap.wrappedKey.decodeBinary(),
                wrap.wrapAlgorithmVersion,
            )
        }
    }

    override suspend fun peers(controlToken: TeamControlToken): MemberPrivatePeers {
        val body = send(controlToken, "team_member_private_peers") { token ->
            httpClient.get(url("/peers")) { bearer(token) }
        }
        return decode("team_member_private_peers", PeersDto.serializer(), body).let { result ->
            MemberPrivatePeers(
                principalId = PrincipalId(result.principalId),
                peers = result.peers.map {
                    MemberPrivatePeer(
                        DeviceId(it.deviceId),
                        PrincipalId(it.ownerPrincipalId),
                        it.ed25519PublicKey.decodeBinary(),
                        it.chatPresentationVersion,
                        it.isCurrentTarget == true,
                    )
                },
            )
        }
    }

    /**
     * The request lambda receives the raw token string rather than the TeamControlToken, and the
     * caller sets the Authorization header with it via bearer; the operation label travels with
     * the request into TeamSetupWire.
     */
    private suspend fun send(
        controlToken: TeamControlToken,
        operation: String,
        request: suspend (String) -> HttpResponse,
    ): String = TeamSetupWire.send(logger, operation) { request(controlToken.token) }

    private fun HttpRequestBuilder.bearer(controlToken: String) =
        header(HttpHeaders.Authorization, "Bearer $controlToken")

    /**
     * The suffix is appended directly, so a baseUrl of "B" and "/peers" give
     * "B/v1/team/member-private/peers"; a baseUrl ending in a slash would produce a double slash.
     */
    private fun url(suffix: String) = "$baseUrl/v1/team/member-private$suffix"

    private fun <T> decode(operation: String, serializer: DeserializationStrategy<T>, body: String): T =
        TeamSetupWire.decode(logger, operation, serializer, body)

    /**
     * Padding is dropped, so a 32-byte key encodes to 43 characters instead of 44.
     */
    private fun ByteArray.encodeBinary(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(this)
    /**
     * The URL-safe decoder rejects characters from the standard alphabet, so "ab+c" fails here.
     * The IllegalArgumentException is rewrapped through TeamSetupWire.malformed under one shared
     * operation label, whichever field failed.
     */
    private fun String.decodeBinary(): ByteArray = try {
        Base64.getUrlDecoder().decode(this)
    } catch (error: IllegalArgumentException) {
        throw TeamSetupWire.malformed(logger, "team_member_private_decode", "malformed binary field", error)
    }

    /**
     * The task id and the three expected versions are copied from the commit's task, so a commit
     * echoes exactly the values that pendingTask returned; each wrapped key and the signature are
     * Base64-encoded without padding.
     */
    private fun MemberPrivateKeyDeliveryCommit.toDto() = CommitDto(
        task.taskId,
        task.expectedScopeVersion,
        task.expectedMembershipVersion,
        task.expectedDeviceAuthorizationVersion,
        wraps.map { WrapDto(it.targetDeviceId.value, it.wrappedKey.encodeBinary(), it.wrapAlgorithmVersion) },
        signature.encodeBinary(),
    )
}
