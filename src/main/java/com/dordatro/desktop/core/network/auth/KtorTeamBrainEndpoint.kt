/*
 * Maps each Team Brain operation to one HTTP call under the brains route and converts between
 * domain types and private wire DTOs. Reads go through send and decode. Writes go through post,
 * which serialises a JSON body and decodes the reply, or put, which ignores the reply. Each passes
 * an operation label that TeamSetupWire receives for logging and errors, and each request lambda
 * gets a bearer string from teamBrainSend. Replies are converted strictly: enum strings must name
 * a constant and binary fields must decode, or the call fails as malformed. Only a listed Brain's
 * key state is lenient.
 */
package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.BrainHistoricalPeer
import com.dordatro.desktop.core.auth.team.BrainHistoricalPeers
import com.dordatro.desktop.core.auth.team.BrainKeyDeliveryCommit
import com.dordatro.desktop.core.auth.team.BrainKeyDeliveryTarget
import com.dordatro.desktop.core.auth.team.BrainKeyDeliveryTask
import com.dordatro.desktop.core.auth.team.BrainRecoveryRecipient
import com.dordatro.desktop.core.auth.team.BrainRecoverySource
import com.dordatro.desktop.core.auth.team.CurrentBrainKeyWrap
import com.dordatro.desktop.core.auth.team.CurrentScreenRecoveryWrap
import com.dordatro.desktop.core.auth.team.EncryptedScreenDirectoryEntry
import com.dordatro.desktop.core.auth.team.EncryptedTeamBrainDirectoryEntry
import com.dordatro.desktop.core.auth.team.OrganizationDirectoryKeyTask
import com.dordatro.desktop.core.auth.team.OrganizationDirectoryKeyWrap
import com.dordatro.desktop.core.auth.team.OrganizationDirectoryTarget
import com.dordatro.desktop.core.auth.team.ScreenDirectoryKeyCommit
import com.dordatro.desktop.core.auth.team.ScreenDirectoryKeyTask
import com.dordatro.desktop.core.auth.team.ScreenKeyDeliveryTarget
import com.dordatro.desktop.core.auth.team.ScreenRecoveryDeliveryCommit
import com.dordatro.desktop.core.auth.team.ScreenRecoveryDeliveryTask
import com.dordatro.desktop.core.auth.team.ScreenRecoveryPackageAckCommit
import com.dordatro.desktop.core.auth.team.ScreenRecoveryPackageAckTask
import com.dordatro.desktop.core.auth.team.ScreenRecoveryPublicRecipient
import com.dordatro.desktop.core.auth.team.ScreenRecoveryRotation
import com.dordatro.desktop.core.auth.team.ScreenedBrainCreated
import com.dordatro.desktop.core.auth.team.ScreenedBrainTaskAuthorityKind
import com.dordatro.desktop.core.auth.team.TeamBrainEndpoint
import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.team.RevokedTeamBrain
import com.dordatro.desktop.core.domain.team.TeamBrainAccessEntry
import com.dordatro.desktop.core.domain.team.TeamBrainAccessState
import com.dordatro.desktop.core.domain.team.TeamBrainKeyState
import com.dordatro.desktop.core.domain.team.TeamBrainLifecycle
import com.dordatro.desktop.core.domain.team.TeamBrainListing
import com.dordatro.desktop.core.domain.team.TeamBrainMode
import com.dordatro.desktop.core.domain.team.TeamBrainMutation
import com.dordatro.desktop.core.domain.team.TeamBrainRole
import com.dordatro.desktop.core.domain.team.TeamBrainSummary
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import java.util.Base64
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.Serializable

/**
 * Ktor adapter for the Team Brain control-plane routes under `/v1/team/brains`: the Brain list and
 * access, lifecycle and role mutations, Brain and directory key delivery, and the screened-Brain
 * directory and recovery calls.
 *
 * Every call is bearer-authenticated with the caller's [TeamControlToken] and goes through
 * [TeamSetupWire], so a refusal surfaces as a typed [com.dordatro.desktop.core.auth.team.TeamSetupException].
 * Binary fields travel as unpadded URL-safe Base64.
 */
class KtorTeamBrainEndpoint(
    internal val httpClient: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) : TeamBrainEndpoint {

    /**
     * Same request as listing; the revoked list is dropped.
     */
    override suspend fun list(controlToken: TeamControlToken): List<TeamBrainSummary> =
        listing(controlToken).brains

    override suspend fun listing(controlToken: TeamControlToken): TeamBrainListing {
        // url with an empty suffix addresses the brains collection itself.
        val body = send(controlToken, "team_brain_list") { bearer -> httpClient.get(url("")) { bearer(bearer) } }
        val dto = decode("team_brain_list", ListingDto.serializer(), body)
        // revoked stays null when the server omits it, so callers can tell an absent list from an
        // empty one.
        return TeamBrainListing(
            dto.brains.map { it.toDomain() },
            dto.revoked?.map { RevokedTeamBrain(BrainId(it.brainId), it.accessVersion) },
        )
    }

    /**
     * Reads the access entries of one Brain, with the Brain id as an encoded path segment.
     */
    override suspend fun accessList(controlToken: TeamControlToken, brainId: BrainId): List<TeamBrainAccessEntry> {
        val body = send(controlToken, "team_brain_access_list") { bearer ->
            httpClient.get(url(brainId, "/access")) { bearer(bearer) }
        }
        // Each entry's accessState, and any roles it carries, must be known constant names; one
        // unknown value fails the whole list.
        return decode("team_brain_access_list", AccessListDto.serializer(), body).entries.map {
            TeamBrainAccessEntry(
                memberId = it.memberId,
                desiredRole = it.desiredRole?.let { role -> enumOf<TeamBrainRole>("team_brain_access_list", role) },
                effectiveRole = it.effectiveRole?.let { role -> enumOf<TeamBrainRole>("team_brain_access_list", role) },
                accessState = enumOf("team_brain_access_list", it.accessState),
                accessVersion = it.accessVersion,
            )
        }
    }

    /**
     * requestId is the only body field. The reply is decoded as MutationDto and its enum names are
     * checked before returning.
     */
    override suspend fun create(controlToken: TeamControlToken, requestId: String): TeamBrainMutation =
        post(controlToken, url(""), "team_brain_create", CreateDto(requestId), CreateDto.serializer(), MutationDto.serializer())
            .toDomain("team_brain_create")

    override suspend fun createScreened(
        controlToken: TeamControlToken,
        requestId: String,
        brainId: BrainId,
        commitment: ScreenRecoveryPublicRecipient,
    ): ScreenedBrainCreated {
        // The recovery public key and key id go out Base64-encoded; the brain id is chosen by the
        // caller and sent as its plain value.
        val dto = post(
            controlToken,
            url("/screened"),
            "team_brain_create_screened",
            CreateScreenedDto(
                requestId = requestId,
                brainId = brainId.value,
                recoveryPublicKey = encode64(commitment.publicKey),
                recoveryKeyVersion = commitment.keyVersion,
                recoveryKeyId = encode64(commitment.keyId),
            ),
            CreateScreenedDto.serializer(),
            ScreenedCreatedDto.serializer(),
        )
        // mode and desiredRole are checked as enum names, while lifecycleState and accessState
        // pass through as raw strings.
        return ScreenedBrainCreated(
            brainId = BrainId(dto.brainId),
            mode = enumOf("team_brain_create_screened", dto.mode),
            lifecycleState = dto.lifecycleState,
            accessState = dto.accessState,
            desiredRole = enumOf("team_brain_create_screened", dto.desiredRole),
            brainAuthorizationVersion = dto.brainAuthorizationVersion,
            accessAuthorizationVersion = dto.accessAuthorizationVersion,
            screenRecoveryKeyVersion = dto.screenRecoveryKeyVersion,
            screenRecoveryKeyId = decode64(dto.screenRecoveryKeyId),
        )
    }

    override suspend fun changeLifecycle(
        controlToken: TeamControlToken,
        brainId: BrainId,
        action: String,
        expectedAuthorizationVersion: Long,
    ) {
        // The reply is still decoded, so a malformed one fails the call, but its content is
        // discarded. action is sent as given, without checking.
        post(
            controlToken,
            url(brainId, "/lifecycle"),
            "team_brain_lifecycle",
            LifecycleDto(action, expectedAuthorizationVersion),
            LifecycleDto.serializer(),
            MutationDto.serializer(),
        )
    }

    /**
     * A null role goes out as a null desiredRole, and the target member id is encoded as one path
     * segment.
     */
    override suspend fun changeRole(
        controlToken: TeamControlToken,
        brainId: BrainId,
        targetMemberId: String,
        role: TeamBrainRole?,
        expectedAccessVersion: Long?,
        replacementMemberId: String?,
    ): TeamBrainMutation =
        post(
            controlToken,
            url(brainId, "/access/${targetMemberId.encodeURLPathPart()}"),
            "team_brain_role_change",
            RoleChangeDto(role?.name, expectedAccessVersion, replacementMemberId),
            RoleChangeDto.serializer(),
            MutationDto.serializer(),
        ).toDomain("team_brain_role_change")

    /**
     * Same body as changeRole, sent to the screened-access route of the Brain.
     */
    override suspend fun changeScreenedRole(
        controlToken: TeamControlToken,
        brainId: BrainId,
        targetMemberId: String,
        role: TeamBrainRole?,
        expectedAccessVersion: Long?,
        replacementMemberId: String?,
    ): TeamBrainMutation =
        post(
            controlToken,
            url(brainId, "/screened-access/${targetMemberId.encodeURLPathPart()}"),
            "team_brain_screened_role_change",
            RoleChangeDto(role?.name, expectedAccessVersion, replacementMemberId),
            RoleChangeDto.serializer(),
            MutationDto.serializer(),
        ).toDomain("team_brain_screened_role_change")

    /**
     * Reads the Brain's pending key delivery task from its key/task route.
     */
    override suspend fun pendingBrainKeyTask(controlToken: TeamControlToken, brainId: BrainId): BrainKeyDeliveryTask? {
        val body = send(controlToken, "team_brain_key_task") { bearer ->
            httpClient.get(url(brainId, "/key/task")) { bearer(bearer) }
        }
        // An envelope without a task means nothing is pending and gives null.
        val dto = decode("team_brain_key_task", BrainKeyTaskEnvelopeDto.serializer(), body).task ?: return null
        // The recovery recipient is required and its key and id are decoded from Base64.
        // recoverySource, the authority assignment and access fields, and the policy and
        // recovery-state versions stay null when omitted.
        return BrainKeyDeliveryTask(
            taskId = dto.taskId,
            organizationId = dto.organizationId,
            syncSpaceId = dto.syncSpaceId,
            brainId = BrainId(dto.brainId),
            epoch = dto.epoch,
            authorityPrincipalId = dto.authorityPrincipalId,
            authorityDeviceId = DeviceId(dto.authorityDeviceId),
            expectedScopeVersion = dto.expectedScopeVersion,
            expectedMembershipVersion = dto.expectedMembershipVersion,
            expectedAccessVersion = dto.expectedAccessVersion,
            expectedDeviceAuthorizationVersion = dto.expectedDeviceAuthorizationVersion,
            freshKeyRequired = dto.freshKeyRequired,
            targets = dto.targets.map { BrainKeyDeliveryTarget(DeviceId(it.deviceId), decode64(it.x25519PublicKey)) },
            recovery = BrainRecoveryRecipient(
                decode64(dto.recovery.publicKey),
                dto.recovery.keyVersion,
                decode64(dto.recovery.keyId),
            ),
            recoverySource = dto.recoverySource?.let {
                // Key id and wrapped key are both Base64 fields; a bad one fails the whole task.
                BrainRecoverySource(it.recoveryKeyVersion, decode64(it.recoveryKeyId), decode64(it.wrappedKey), it.wrapAlgorithmVersion)
            },
            mode = enumOf("team_brain_key_task", dto.mode),
            recoveryDomain = dto.recoveryDomain,
            authorityAssignmentId = dto.authorityAssignmentId,
            expectedPolicyVersion = dto.expectedPolicyVersion,
            expectedRecoveryStateVersion = dto.expectedRecoveryStateVersion,
            authorityKind = dto.authorityKind?.let { enumOf<ScreenedBrainTaskAuthorityKind>("team_brain_key_task", it) },
            authorityAccessId = dto.authorityAccessId,
            expectedAuthorityAccessVersion = dto.expectedAuthorityAccessVersion,
        )
    }

    override suspend fun commitBrainKey(controlToken: TeamControlToken, commit: BrainKeyDeliveryCommit) {
        // Unlike the other writes, the request is built by sendBrainKeyCommit, and no reply is
        // decoded here.
        TeamSetupWire.send(logger, "team_brain_key_commit") {
            teamBrainSend(controlToken) { bearer -> sendBrainKeyCommit(commit, bearer) }
        }
    }

    override suspend fun currentBrainKeyWrap(controlToken: TeamControlToken, brainId: BrainId): CurrentBrainKeyWrap {
        val body = send(controlToken, "team_brain_key_wrap") { bearer ->
            httpClient.get(url(brainId, "/key/wrap")) { bearer(bearer) }
        }
        val dto = decode("team_brain_key_wrap", CurrentWrapDto.serializer(), body)
        // wrappedKey is only Base64-decoded here. mode must be a known constant name, and
        // recoveryDomain stays a plain string.
        return CurrentBrainKeyWrap(
            brainId = BrainId(dto.brainId),
            epoch = dto.epoch,
            wrappedKey = decode64(dto.wrappedKey),
            wrapAlgorithmVersion = dto.wrapAlgorithmVersion,
            mode = enumOf("team_brain_key_wrap", dto.mode),
            recoveryDomain = dto.recoveryDomain,
        )
    }

    override suspend fun historicalPeers(controlToken: TeamControlToken, brainId: BrainId): BrainHistoricalPeers {
        val body = send(controlToken, "team_brain_peers") { bearer ->
            httpClient.get(url(brainId, "/peers")) { bearer(bearer) }
        }
        val dto = decode("team_brain_peers", PeersDto.serializer(), body)
        // Each peer's Ed25519 public key is decoded from Base64, and the peer list keeps the order
        // received.
        return BrainHistoricalPeers(
            BrainId(dto.brainId),
            dto.peers.map { BrainHistoricalPeer(DeviceId(it.deviceId), PrincipalId(it.ownerPrincipalId), decode64(it.ed25519PublicKey)) },
        )
    }

    override suspend fun pendingDirectoryKeyTask(controlToken: TeamControlToken): OrganizationDirectoryKeyTask? {
        // The route has no Brain segment, unlike the per-Brain task reads.
        val body = send(controlToken, "team_directory_key_task") { bearer ->
            httpClient.get(url("/directory/key/task")) { bearer(bearer) }
        }
        // A missing task gives null, the same as the Brain key task read.
        val dto = decode("team_directory_key_task", DirectoryKeyTaskEnvelopeDto.serializer(), body).task ?: return null
        return OrganizationDirectoryKeyTask(
            dto.taskId,
            dto.epoch,
            dto.expectedAuthorizationVersion,
            dto.targets.map { OrganizationDirectoryTarget(DeviceId(it.deviceId), decode64(it.x25519PublicKey)) },
        )
    }

    override suspend fun commitDirectoryKey(
        controlToken: TeamControlToken,
        task: OrganizationDirectoryKeyTask,
        wraps: List<OrganizationDirectoryKeyWrap>,
    ) {
        // taskId, epoch and expectedAuthorizationVersion are echoed from the task being answered.
        // The reply is only checked to decode as EmptyDto.
        post(
            controlToken,
            url("/directory/key/commit"),
            "team_directory_key_commit",
            DirectoryKeyCommitDto(
                task.taskId,
                task.epoch,
                task.expectedAuthorizationVersion,
                wraps.map { WrapDto(it.targetDeviceId.value, encode64(it.wrappedKey), it.wrapAlgorithmVersion) },
            ),
            DirectoryKeyCommitDto.serializer(),
            EmptyDto.serializer(),
        )
    }

    override suspend fun putDirectoryEntry(controlToken: TeamControlToken, entry: EncryptedTeamBrainDirectoryEntry) {
        // PUT to the entry's own Brain route; the reply body is not decoded.
        put(
            controlToken,
            url(entry.brainId, "/directory-entry"),
            "team_directory_entry_put",
            DirectoryEntryDto(
                entry.brainId.value,
                entry.directoryEpoch,
                entry.entryVersion,
                encode64(entry.ciphertext),
                encode64(entry.ciphertextSha256),
            ),
            DirectoryEntryDto.serializer(),
        )
    }

    override suspend fun listDirectoryEntries(controlToken: TeamControlToken): List<EncryptedTeamBrainDirectoryEntry> {
        val body = send(controlToken, "team_directory_entries") { bearer ->
            httpClient.get(url("/directory/entries")) { bearer(bearer) }
        }
        // Ciphertext and its SHA-256 are decoded from Base64 but are not compared with each other
        // here.
        return decode("team_directory_entries", DirectoryEntriesDto.serializer(), body).entries.map {
            EncryptedTeamBrainDirectoryEntry(
                BrainId(it.brainId),
                it.directoryEpoch,
                it.entryVersion,
                decode64(it.ciphertext),
                decode64(it.ciphertextSha256),
            )
        }
    }

    override suspend fun pendingScreenDirectoryKeyTask(
        controlToken: TeamControlToken,
        brainId: BrainId,
    ): ScreenDirectoryKeyTask? {
        val body = send(controlToken, "screen_directory_key_task") { bearer ->
            httpClient.get(url(brainId, "/screen-directory/key/task")) { bearer(bearer) }
        }
        // A missing task gives null, as with the other optional pending-task reads.
        val dto = decode("screen_directory_key_task", ScreenDirectoryKeyTaskEnvelopeDto.serializer(), body).task
            ?: return null
        // Every version field is required on the wire. previousEntry is optional and goes through
        // the same conversion as a fetched entry.
        return ScreenDirectoryKeyTask(
            taskId = dto.taskId,
            organizationId = dto.organizationId,
            syncSpaceId = dto.syncSpaceId,
            brainId = BrainId(dto.brainId),
            epoch = dto.epoch,
            recoveryKeyVersion = dto.recoveryKeyVersion,
            recoveryKeyId = decode64(dto.recoveryKeyId),
            authorityPrincipalId = PrincipalId(dto.authorityPrincipalId),
            authorityDeviceId = DeviceId(dto.authorityDeviceId),
            authorityAssignmentId = dto.authorityAssignmentId,
            expectedScopeVersion = dto.expectedScopeVersion,
            expectedMembershipVersion = dto.expectedMembershipVersion,
            expectedPolicyVersion = dto.expectedPolicyVersion,
            expectedRecoveryStateVersion = dto.expectedRecoveryStateVersion,
            expectedAccessVersion = dto.expectedAccessVersion,
            expectedDeviceAuthorizationVersion = dto.expectedDeviceAuthorizationVersion,
            targets = dto.targets.map { ScreenKeyDeliveryTarget(DeviceId(it.deviceId), decode64(it.x25519PublicKey)) },
            previousEntry = dto.previousEntry?.toDomain(),
        )
    }

    override suspend fun commitScreenDirectoryKey(controlToken: TeamControlToken, commit: ScreenDirectoryKeyCommit) {
        // Routing and every expected version come from commit.task, so the commit must carry,
        // unchanged, the task it answers.
        val task = commit.task
        post(
            controlToken,
            url(task.brainId, "/screen-directory/key/commit"),
            "screen_directory_key_commit",
            ScreenDirectoryKeyCommitDto(
                taskId = task.taskId,
                epoch = task.epoch,
                expectedScopeVersion = task.expectedScopeVersion,
                expectedMembershipVersion = task.expectedMembershipVersion,
                expectedPolicyVersion = task.expectedPolicyVersion,
                expectedRecoveryStateVersion = task.expectedRecoveryStateVersion,
                expectedAccessVersion = task.expectedAccessVersion,
                expectedDeviceAuthorizationVersion = task.expectedDeviceAuthorizationVersion,
                wraps = commit.wraps.map { WrapDto(it.targetDeviceId.value, encode64(it.wrappedKey), it.wrapAlgorithmVersion) },
                signature = encode64(commit.signature),
                entry = commit.entry?.toDto(),
            ),
            ScreenDirectoryKeyCommitDto.serializer(),
            EmptyDto.serializer(),
        )
    }

    override suspend fun putScreenDirectoryEntry(controlToken: TeamControlToken, entry: EncryptedScreenDirectoryEntry) {
        // The body is built by toDto, which Base64-encodes ciphertext, digest and signature.
        put(
            controlToken,
            url(entry.brainId, "/screen-directory/entry"),
            "screen_directory_entry_put",
            entry.toDto(),
            ScreenDirectoryEntryDto.serializer(),
        )
    }

    override suspend fun screenDirectoryEntry(
        controlToken: TeamControlToken,
        brainId: BrainId,
    ): EncryptedScreenDirectoryEntry {
        val body = send(controlToken, "screen_directory_entry") { bearer ->
            httpClient.get(url(brainId, "/screen-directory/entry")) { bearer(bearer) }
        }
        // There is no null case: a reply without an entry fails decoding instead.
        return decode("screen_directory_entry", ScreenDirectoryEntryDto.serializer(), body).toDomain()
    }

    override suspend fun pendingScreenRecoveryTask(
        controlToken: TeamControlToken,
        brainId: BrainId,
    ): ScreenRecoveryDeliveryTask? {
        val body = send(controlToken, "screen_recovery_task") { bearer ->
            httpClient.get(url(brainId, "/screen-recovery/task")) { bearer(bearer) }
        }
        // A missing task gives null.
        val dto = decode("screen_recovery_task", ScreenRecoveryTaskEnvelopeDto.serializer(), body).task ?: return null
        // Same version set as the screen-directory task, without previousEntry; named arguments
        // keep the mapping independent of field order.
        return ScreenRecoveryDeliveryTask(
            taskId = dto.taskId,
            organizationId = dto.organizationId,
            syncSpaceId = dto.syncSpaceId,
            brainId = BrainId(dto.brainId),
            epoch = dto.epoch,
            recoveryKeyVersion = dto.recoveryKeyVersion,
            recoveryKeyId = decode64(dto.recoveryKeyId),
            authorityPrincipalId = PrincipalId(dto.authorityPrincipalId),
            authorityDeviceId = DeviceId(dto.authorityDeviceId),
            authorityAssignmentId = dto.authorityAssignmentId,
            expectedScopeVersion = dto.expectedScopeVersion,
            expectedMembershipVersion = dto.expectedMembershipVersion,
            expectedPolicyVersion = dto.expectedPolicyVersion,
            expectedAccessVersion = dto.expectedAccessVersion,
            expectedDeviceAuthorizationVersion = dto.expectedDeviceAuthorizationVersion,
            expectedRecoveryStateVersion = dto.expectedRecoveryStateVersion,
            targets = dto.targets.map { ScreenKeyDeliveryTarget(DeviceId(it.deviceId), decode64(it.x25519PublicKey)) },
        )
    }

    override suspend fun commitScreenRecovery(controlToken: TeamControlToken, commit: ScreenRecoveryDeliveryCommit) {
        val task = commit.task
        // As with the screen-directory commit, the route and every expected version come from
        // commit.task.
        post(
            controlToken,
            url(task.brainId, "/screen-recovery/commit"),
            "screen_recovery_commit",
            ScreenRecoveryCommitDto(
                taskId = task.taskId,
                epoch = task.epoch,
                recoveryKeyVersion = task.recoveryKeyVersion,
                authorityAssignmentId = task.authorityAssignmentId,
                expectedScopeVersion = task.expectedScopeVersion,
                expectedMembershipVersion = task.expectedMembershipVersion,
                expectedPolicyVersion = task.expectedPolicyVersion,
                expectedAccessVersion = task.expectedAccessVersion,
                expectedDeviceAuthorizationVersion = task.expectedDeviceAuthorizationVersion,
                expectedRecoveryStateVersion = task.expectedRecoveryStateVersion,
                wraps = commit.wraps.map {
                    // The recovery capability travels in WrapDto's wrappedKey field.
                    WrapDto(it.targetDeviceId.value, encode64(it.wrappedRecoveryCapability), it.wrapAlgorithmVersion)
                },
                signature = encode64(commit.signature),
            ),
            ScreenRecoveryCommitDto.serializer(),
            EmptyDto.serializer(),
        )
    }

    override suspend fun currentScreenRecoveryWrap(
        controlToken: TeamControlToken,
        brainId: BrainId,
    ): CurrentScreenRecoveryWrap {
        val body = send(controlToken, "screen_recovery_wrap") { bearer ->
            httpClient.get(url(brainId, "/screen-recovery/wrap")) { bearer(bearer) }
        }
        val dto = decode("screen_recovery_wrap", ScreenRecoveryWrapDto.serializer(), body)
        // Key id and wrapped capability are decoded from Base64, and the target device id is
        // wrapped as DeviceId.
        return CurrentScreenRecoveryWrap(
            brainId = BrainId(dto.brainId),
            recoveryKeyVersion = dto.recoveryKeyVersion,
            recoveryKeyId = decode64(dto.recoveryKeyId),
            targetDeviceId = DeviceId(dto.targetDeviceId),
            wrappedRecoveryCapability = decode64(dto.wrappedRecoveryCapability),
            wrapAlgorithmVersion = dto.wrapAlgorithmVersion,
        )
    }

    override suspend fun rotateScreenRecovery(
        controlToken: TeamControlToken,
        brainId: BrainId,
        requestId: String,
        oldKeyVersion: Long,
        expectedRecoveryStateVersion: Long,
        newRecoveryPublicKey: ScreenRecoveryPublicRecipient,
        signature: ByteArray,
    ): ScreenRecoveryRotation {
        // The old key version and the expected recovery-state version go in the body with the new
        // recipient. The signature is encoded from the bytes the caller passes.
        val dto = post(
            controlToken,
            url(brainId, "/screen-recovery/rotate"),
            "screen_recovery_rotate",
            RotateDto(
                requestId = requestId,
                oldKeyVersion = oldKeyVersion,
                expectedRecoveryStateVersion = expectedRecoveryStateVersion,
                recoveryPublicKey = encode64(newRecoveryPublicKey.publicKey),
                recoveryKeyVersion = newRecoveryPublicKey.keyVersion,
                recoveryKeyId = encode64(newRecoveryPublicKey.keyId),
                signature = encode64(signature),
            ),
            RotateDto.serializer(),
            RotationDto.serializer(),
        )
        // replayed reads as false when the server omits it; recoveryState stays a plain string.
        return ScreenRecoveryRotation(
            requestId = dto.requestId,
            brainId = BrainId(dto.brainId),
            recoveryKeyVersion = dto.recoveryKeyVersion,
            recoveryKeyId = decode64(dto.recoveryKeyId),
            recoveryState = dto.recoveryState,
            recoveryStateVersion = dto.recoveryStateVersion,
            replayed = dto.replayed,
        )
    }

    override suspend fun pendingScreenRecoveryPackageAckTask(
        controlToken: TeamControlToken,
        brainId: BrainId,
    ): ScreenRecoveryPackageAckTask {
        val body = send(controlToken, "screen_recovery_package_ack_task") { bearer ->
            httpClient.get(url(brainId, "/screen-recovery/package-ack/task")) { bearer(bearer) }
        }
        // Unlike the other pending-task reads, the envelope's task is required, so an empty
        // envelope fails decoding instead of giving null.
        val dto = decode("screen_recovery_package_ack_task", PackageAckTaskEnvelopeDto.serializer(), body).task
        return ScreenRecoveryPackageAckTask(
            taskId = dto.taskId,
            organizationId = dto.organizationId,
            syncSpaceId = dto.syncSpaceId,
            brainId = BrainId(dto.brainId),
            recoveryKeyVersion = dto.recoveryKeyVersion,
            recoveryKeyId = decode64(dto.recoveryKeyId),
            authorityAssignmentId = dto.authorityAssignmentId,
            authorityPrincipalId = PrincipalId(dto.authorityPrincipalId),
            authorityDeviceId = DeviceId(dto.authorityDeviceId),
            expectedPolicyVersion = dto.expectedPolicyVersion,
            expectedRecoveryStateVersion = dto.expectedRecoveryStateVersion,
            expectedMembershipVersion = dto.expectedMembershipVersion,
            expectedAccessVersion = dto.expectedAccessVersion,
            expectedDeviceAuthorizationVersion = dto.expectedDeviceAuthorizationVersion,
        )
    }

    override suspend fun commitScreenRecoveryPackageAck(
        controlToken: TeamControlToken,
        commit: ScreenRecoveryPackageAckCommit,
    ) {
        val task = commit.task
        // Package digest and signature go out as Base64. publisherDeviceId comes from the commit,
        // and the rest from commit.task.
        post(
            controlToken,
            url(task.brainId, "/screen-recovery/package-ack/commit"),
            "screen_recovery_package_ack_commit",
            PackageAckCommitDto(
                taskId = task.taskId,
                recoveryKeyVersion = task.recoveryKeyVersion,
                authorityAssignmentId = task.authorityAssignmentId,
                expectedPolicyVersion = task.expectedPolicyVersion,
                expectedRecoveryStateVersion = task.expectedRecoveryStateVersion,
                expectedMembershipVersion = task.expectedMembershipVersion,
                expectedAccessVersion = task.expectedAccessVersion,
                expectedDeviceAuthorizationVersion = task.expectedDeviceAuthorizationVersion,
                packageSha256 = encode64(commit.packageSha256),
                publisherDeviceId = commit.publisherDeviceId.value,
                signature = encode64(commit.signature),
            ),
            PackageAckCommitDto.serializer(),
            EmptyDto.serializer(),
        )
    }

    // ---------- Wire helpers (shared with BrainKeyCommit.kt) ----------

    /** `"<baseUrl>/v1/team/brains<suffix>"`; suffixes start with "/" or are empty. */
    internal fun url(suffix: String): String = "$baseUrl/v1/team/brains$suffix"

    /**
     * The Brain id becomes one encoded path segment: id a b with suffix /access gives
     * /v1/team/brains/a%20b/access after baseUrl.
     */
    private fun url(brainId: BrainId, suffix: String): String = url("/${brainId.value.encodeURLPathPart()}$suffix")

    /**
     * Sets the Authorization header to Bearer followed by the string handed to the request lambda.
     */
    internal fun HttpRequestBuilder.bearer(token: String) {
        header(HttpHeaders.Authorization, "Bearer $token")
    }

    /**
     * Uses TeamSetupWire's shared encoder, so outgoing fields match what the other team setup
     * calls send.
     */
    internal fun encode64(bytes: ByteArray): String = TeamSetupWire.base64Url.encodeToString(bytes)

    private fun decode64(value: String): ByteArray = try {
        // Java's URL decoder accepts input with or without padding; characters outside the
        // URL-safe alphabet throw IllegalArgumentException.
        Base64.getUrlDecoder().decode(value)
    } catch (error: IllegalArgumentException) {
        // malformed returns the exception to throw, logged under the team_brain_decode label
        // rather than the caller's operation.
        throw TeamSetupWire.malformed(logger, "team_brain_decode", "malformed binary field", error)
    }

    /**
     * TeamSetupWire.send wraps the call for logging and error mapping under operation, and
     * teamBrainSend supplies the bearer string the request uses.
     */
    private suspend fun send(
        controlToken: TeamControlToken,
        operation: String,
        request: suspend (String) -> HttpResponse,
    ): String = TeamSetupWire.send(logger, operation) { teamBrainSend(controlToken, request) }

    /**
     * Wrapper so every decode failure is reported with the same logger and operation label.
     */
    private fun <T> decode(operation: String, serializer: DeserializationStrategy<T>, body: String): T =
        TeamSetupWire.decode(logger, operation, serializer, body)

    /**
     * Serialises input with TeamSetupWire.json, sends it as JSON and decodes the reply with
     * outputSerializer; writes that expect no data pass EmptyDto.
     */
    private suspend fun <I, O> post(
        controlToken: TeamControlToken,
        url: String,
        operation: String,
        input: I,
        inputSerializer: SerializationStrategy<I>,
        outputSerializer: DeserializationStrategy<O>,
    ): O {
        val body = send(controlToken, operation) { bearer ->
            httpClient.post(url) {
                bearer(bearer)
                contentType(ContentType.Application.Json)
                // The body is encoded to a string first, so the request carries finished JSON text
                // under the content type set just above.
                setBody(TeamSetupWire.json.encodeToString(inputSerializer, input))
            }
        }
        return decode(operation, outputSerializer, body)
    }

    /**
     * Like post, but the reply body is never decoded, so only what send checks applies.
     */
    private suspend fun <I> put(
        controlToken: TeamControlToken,
        url: String,
        operation: String,
        input: I,
        inputSerializer: SerializationStrategy<I>,
    ) {
        send(controlToken, operation) { bearer ->
            httpClient.put(url) {
                bearer(bearer)
                contentType(ContentType.Application.Json)
                setBody(TeamSetupWire.json.encodeToString(inputSerializer, input))
            }
        }
    }

    /** Enum values must match a constant name exactly; anything else fails as a malformed response. */
    private inline fun <reified E : Enum<E>> enumOf(operation: String, name: String): E =
        enumValues<E>().firstOrNull { it.name == name }
            ?: throw TeamSetupWire.malformed(logger, operation, "unknown ${E::class.simpleName} value")

    /**
     * decryptedName is always null from the wire. lifecycle, accessState and mode must be known
     * names, and mode defaults to NORMAL when omitted.
     */
    private fun SummaryDto.toDomain(): TeamBrainSummary = TeamBrainSummary(
        brainId = BrainId(brainId),
        decryptedName = null,
        lifecycle = enumOf("team_brain_list", lifecycle),
        desiredRole = desiredRole?.let { enumOf<TeamBrainRole>("team_brain_list", it) },
        effectiveRole = effectiveRole?.let { enumOf<TeamBrainRole>("team_brain_list", it) },
        accessState = enumOf("team_brain_list", accessState),
        brainAuthorizationVersion = brainAuthorizationVersion,
        accessAuthorizationVersion = accessAuthorizationVersion,
        mode = enumOf("team_brain_list", mode),
        restricted = restricted,
        keyDeliveryPending = keyDeliveryPending,
        // An unrecognised key state is kept as UNKNOWN rather than failing the whole list.
        keyState = keyState?.let { state -> TeamBrainKeyState.entries.firstOrNull { it.name == state } ?: TeamBrainKeyState.UNKNOWN },
        keyEpoch = keyEpoch,
    )

    /**
     * The operation label passed in makes an unknown enum name report under the calling operation.
     */
    private fun MutationDto.toDomain(operation: String): TeamBrainMutation = TeamBrainMutation(
        brainId = BrainId(brainId),
        lifecycle = enumOf<TeamBrainLifecycle>(operation, lifecycle),
        accessState = enumOf<TeamBrainAccessState>(operation, accessState),
        desiredRole = desiredRole?.let { enumOf<TeamBrainRole>(operation, it) },
        authorizationVersion = authorizationVersion,
    )

    /**
     * ciphertextSize is copied as it is, not derived from the ciphertext length.
     */
    private fun EncryptedScreenDirectoryEntry.toDto(): ScreenDirectoryEntryDto = ScreenDirectoryEntryDto(
        brainId = brainId.value,
        directoryEpoch = directoryEpoch,
        entryVersion = entryVersion,
        ciphertext = encode64(ciphertext),
        ciphertextSha256 = encode64(ciphertextSha256),
        ciphertextSize = ciphertextSize,
        publisherDeviceId = publisherDeviceId.value,
        signature = encode64(signature),
    )

    /**
     * Inverse of toDto: the three binary fields are Base64-decoded and the ids are wrapped.
     */
    private fun ScreenDirectoryEntryDto.toDomain(): EncryptedScreenDirectoryEntry = EncryptedScreenDirectoryEntry(
        brainId = BrainId(brainId),
        directoryEpoch = directoryEpoch,
        entryVersion = entryVersion,
        ciphertext = decode64(ciphertext),
        ciphertextSha256 = decode64(ciphertextSha256),
        ciphertextSize = ciphertextSize,
        publisherDeviceId = DeviceId(publisherDeviceId),
        signature = decode64(signature),
    )

    // ---------- Wire DTOs: property names are the JSON keys ----------

    @Serializable private class EmptyDto

    /**
     * A delivery target: the device and its X25519 public key in Base64.
     */
    @Serializable private data class TargetDto(val deviceId: String, val x25519PublicKey: String)

    /**
     * Shared by the directory, screen-directory and screen-recovery commits; in the recovery
     * commit, wrappedKey holds the wrapped recovery capability.
     */
    @Serializable private data class WrapDto(val targetDeviceId: String, val wrappedKey: String, val wrapAlgorithmVersion: Int)

    /**
     * A missing mode reads as NORMAL, missing flags as false, and a missing keyState or keyEpoch
     * as null.
     */
    @Serializable private data class SummaryDto(
        val brainId: String,
        val lifecycle: String,
        val desiredRole: String? = null,
        val effectiveRole: String? = null,
        val accessState: String,
        val brainAuthorizationVersion: Long,
        val accessAuthorizationVersion: Long,
        val mode: String = "NORMAL",
        val restricted: Boolean = false,
        val keyDeliveryPending: Boolean = false,
        val keyState: String? = null,
        val keyEpoch: Long? = null,
    )

    /**
     * One revoked Brain with the access version at which it was revoked.
     */
    @Serializable private data class RevokedDto(val brainId: String, val accessVersion: Long)

    /**
     * revoked has a null default so a reply that omits it decodes, and listing keeps it as null.
     */
    @Serializable private data class ListingDto(val brains: List<SummaryDto>, val revoked: List<RevokedDto>? = null)

    /**
     * Roles are optional strings; accessState and accessVersion are required.
     */
    @Serializable private data class AccessEntryDto(
        val memberId: String,
        val desiredRole: String? = null,
        val effectiveRole: String? = null,
        val accessState: String,
        val accessVersion: Long,
    )

    @Serializable private data class AccessListDto(val entries: List<AccessEntryDto>)

    @Serializable private data class CreateDto(val requestId: String)

    @Serializable private data class CreateScreenedDto(
        val requestId: String,
        val brainId: String,
        val recoveryPublicKey: String,
        val recoveryKeyVersion: Long,
        val recoveryKeyId: String,
    )

    /**
     * Every field is required, so a reply missing any of them fails decoding before enum checks
     * run.
     */
    @Serializable private data class ScreenedCreatedDto(
        val brainId: String,
        val mode: String,
        val lifecycleState: String,
        val accessState: String,
        val desiredRole: String,
        val brainAuthorizationVersion: Long,
        val accessAuthorizationVersion: Long,
        val screenRecoveryKeyVersion: Long,
        val screenRecoveryKeyId: String,
    )

    /**
     * desiredRole is the only optional field of a mutation reply.
     */
    @Serializable private data class MutationDto(
        val brainId: String,
        val lifecycle: String,
        val accessState: String,
        val desiredRole: String? = null,
        val authorizationVersion: Long,
    )

    /**
     * action is a free string sent with the expected authorization version.
     */
    @Serializable private data class LifecycleDto(val action: String, val expectedAuthorizationVersion: Long)

    @Serializable private data class RoleChangeDto(
        val desiredRole: String?,
        val expectedAccessVersion: Long?,
        val replacementMemberId: String? = null,
    )

    /**
     * Recipient key and key id are Base64 strings.
     */
    @Serializable private data class RecoveryRecipientDto(val publicKey: String, val keyVersion: Long, val keyId: String)

    @Serializable private data class RecoverySourceDto(
        val recoveryKeyVersion: Long,
        val recoveryKeyId: String,
        val wrappedKey: String,
        val wrapAlgorithmVersion: Int,
    )

    /**
     * Task, authority and expected-version fields are required. The optional ones default to null
     * or false, so replies omitting them still decode.
     */
    @Serializable private data class BrainKeyTaskDto(
        val taskId: String,
        val organizationId: String,
        val syncSpaceId: String? = null,
        val brainId: String,
        val epoch: Long,
        val authorityPrincipalId: String,
        val authorityDeviceId: String,
        val expectedScopeVersion: Long,
        val expectedMembershipVersion: Long,
        val expectedAccessVersion: Long,
        val expectedDeviceAuthorizationVersion: Long,
        val freshKeyRequired: Boolean = false,
        val targets: List<TargetDto>,
        val recovery: RecoveryRecipientDto,
        val recoverySource: RecoverySourceDto? = null,
        val mode: String,
        val recoveryDomain: String,
        val authorityAssignmentId: String? = null,
        val expectedPolicyVersion: Long? = null,
        val expectedRecoveryStateVersion: Long? = null,
        val authorityKind: String? = null,
        val authorityAccessId: String? = null,
        val expectedAuthorityAccessVersion: Long? = null,
    )

    /**
     * task defaults to null, which pendingBrainKeyTask returns as no pending task.
     */
    @Serializable private data class BrainKeyTaskEnvelopeDto(val task: BrainKeyTaskDto? = null)

    /** Device wrap of a Brain key in a commit body; built by [sendBrainKeyCommit]. */
    @Serializable internal data class BrainKeyWrapDto(
        val targetDeviceId: String,
        val wrappedKey: String,
        val wrapAlgorithmVersion: Int,
    )

    /** Recovery wrap of a Brain key in a commit body; built by [sendBrainKeyCommit]. */
    @Serializable internal data class BrainRecoveryWrapDto(
        val recoveryKeyVersion: Long,
        val recoveryKeyId: String,
        val wrappedKey: String,
        val wrapAlgorithmVersion: Int,
    )

    /**
     * Internal so a commit body can be built outside this class; it carries no mode or authority
     * fields.
     */
    @Serializable internal data class NormalBrainKeyCommitDto(
        val taskId: String,
        val expectedScopeVersion: Long,
        val expectedMembershipVersion: Long,
        val expectedAccessVersion: Long,
        val expectedDeviceAuthorizationVersion: Long,
        val wraps: List<BrainKeyWrapDto>,
        val recoveryWrap: BrainRecoveryWrapDto,
        val signature: String,
    )

    /**
     * Adds mode, recovery domain, authority and recovery-state fields to the plain commit shape.
     * The nullable ones have no defaults, so every argument must be given when building it.
     */
    @Serializable internal data class ScreenedBrainKeyCommitDto(
        val taskId: String,
        val expectedScopeVersion: Long,
        val expectedMembershipVersion: Long,
        val expectedAccessVersion: Long,
        val expectedDeviceAuthorizationVersion: Long,
        val mode: String,
        val recoveryDomain: String,
        val authorityKind: String,
        val authorityAssignmentId: String?,
        val expectedPolicyVersion: Long?,
        val authorityAccessId: String?,
        val expectedAuthorityAccessVersion: Long?,
        val expectedRecoveryStateVersion: Long,
        val freshKeyRequired: Boolean,
        val wraps: List<BrainKeyWrapDto>,
        val recoveryWrap: BrainRecoveryWrapDto,
        val signature: String,
    )

    /**
     * All fields are required; wrappedKey is Base64.
     */
    @Serializable private data class CurrentWrapDto(
        val brainId: String,
        val epoch: Long,
        val wrappedKey: String,
        val wrapAlgorithmVersion: Int,
        val mode: String,
        val recoveryDomain: String,
    )

    /**
     * Ed25519 key in Base64, alongside the device and its owner.
     */
    @Serializable private data class PeerDto(val deviceId: String, val ownerPrincipalId: String, val ed25519PublicKey: String)

    @Serializable private data class PeersDto(val brainId: String, val peers: List<PeerDto>)

    /**
     * Only the task id, epoch, authorization version and targets; no organization or Brain fields.
     */
    @Serializable private data class DirectoryKeyTaskDto(
        val taskId: String,
        val epoch: Long,
        val expectedAuthorizationVersion: Long,
        val targets: List<TargetDto>,
    )

    /**
     * task defaults to null, read as no pending directory key task.
     */
    @Serializable private data class DirectoryKeyTaskEnvelopeDto(val task: DirectoryKeyTaskDto? = null)

    /**
     * Echoes the task fields with one wrap per target.
     */
    @Serializable private data class DirectoryKeyCommitDto(
        val taskId: String,
        val epoch: Long,
        val expectedAuthorizationVersion: Long,
        val wraps: List<WrapDto>,
    )

    /**
     * Unlike the screen-directory entry, this shape has no size, publisher or signature.
     */
    @Serializable private data class DirectoryEntryDto(
        val brainId: String,
        val directoryEpoch: Long,
        val entryVersion: Long,
        val ciphertext: String,
        val ciphertextSha256: String,
    )

    @Serializable private data class DirectoryEntriesDto(val entries: List<DirectoryEntryDto>)

    /**
     * Used both to send and to receive screen-directory entries, and nested as previousEntry and
     * as a commit's entry.
     */
    @Serializable private data class ScreenDirectoryEntryDto(
        val brainId: String,
        val directoryEpoch: Long,
        val entryVersion: Long,
        val ciphertext: String,
        val ciphertextSha256: String,
        val ciphertextSize: Long,
        val publisherDeviceId: String,
        val signature: String,
    )

    /**
     * syncSpaceId and all versions are required here, while the Brain key task allows a missing
     * syncSpaceId.
     */
    @Serializable private data class ScreenDirectoryKeyTaskDto(
        val taskId: String,
        val organizationId: String,
        val syncSpaceId: String,
        val brainId: String,
        val epoch: Long,
        val recoveryKeyVersion: Long,
        val recoveryKeyId: String,
        val authorityPrincipalId: String,
        val authorityDeviceId: String,
        val authorityAssignmentId: String,
        val expectedScopeVersion: Long,
        val expectedMembershipVersion: Long,
        val expectedPolicyVersion: Long,
        val expectedRecoveryStateVersion: Long,
        val expectedAccessVersion: Long,
        val expectedDeviceAuthorizationVersion: Long,
        val targets: List<TargetDto>,
        val previousEntry: ScreenDirectoryEntryDto? = null,
    )

    /**
     * task defaults to null, read as no pending task.
     */
    @Serializable private data class ScreenDirectoryKeyTaskEnvelopeDto(val task: ScreenDirectoryKeyTaskDto? = null)

    /**
     * entry is optional; when present it is sent in the same shape as a standalone
     * screen-directory entry.
     */
    @Serializable private data class ScreenDirectoryKeyCommitDto(
        val taskId: String,
        val epoch: Long,
        val expectedScopeVersion: Long,
        val expectedMembershipVersion: Long,
        val expectedPolicyVersion: Long,
        val expectedRecoveryStateVersion: Long,
        val expectedAccessVersion: Long,
        val expectedDeviceAuthorizationVersion: Long,
        val wraps: List<WrapDto>,
        val signature: String,
        val entry: ScreenDirectoryEntryDto? = null,
    )

    /**
     * All fields are required, including every expected version and the target list.
     */
    @Serializable private data class ScreenRecoveryTaskDto(
        val taskId: String,
        val organizationId: String,
        val syncSpaceId: String,
        val brainId: String,
        val epoch: Long,
        val recoveryKeyVersion: Long,
        val recoveryKeyId: String,
        val authorityPrincipalId: String,
        val authorityDeviceId: String,
        val authorityAssignmentId: String,
        val expectedScopeVersion: Long,
        val expectedMembershipVersion: Long,
        val expectedPolicyVersion: Long,
        val expectedAccessVersion: Long,
        val expectedDeviceAuthorizationVersion: Long,
        val expectedRecoveryStateVersion: Long,
        val targets: List<TargetDto>,
    )

    /**
     * task defaults to null, read as no pending recovery task.
     */
    @Serializable private data class ScreenRecoveryTaskEnvelopeDto(val task: ScreenRecoveryTaskDto? = null)

    /**
     * Carries the recovery key version and authority assignment along with the expected versions
     * and wraps.
     */
    @Serializable private data class ScreenRecoveryCommitDto(
        val taskId: String,
        val epoch: Long,
        val recoveryKeyVersion: Long,
        val authorityAssignmentId: String,
        val expectedScopeVersion: Long,
        val expectedMembershipVersion: Long,
        val expectedPolicyVersion: Long,
        val expectedAccessVersion: Long,
        val expectedDeviceAuthorizationVersion: Long,
        val expectedRecoveryStateVersion: Long,
        val wraps: List<WrapDto>,
        val signature: String,
    )

    /**
     * wrappedRecoveryCapability and recoveryKeyId are Base64 strings.
     */
    @Serializable private data class ScreenRecoveryWrapDto(
        val brainId: String,
        val recoveryKeyVersion: Long,
        val recoveryKeyId: String,
        val targetDeviceId: String,
        val wrappedRecoveryCapability: String,
        val wrapAlgorithmVersion: Int,
    )

    /**
     * Carries both the old key version being replaced and the new recipient's version and id.
     */
    @Serializable private data class RotateDto(
        val requestId: String,
        val oldKeyVersion: Long,
        val expectedRecoveryStateVersion: Long,
        val recoveryPublicKey: String,
        val recoveryKeyVersion: Long,
        val recoveryKeyId: String,
        val signature: String,
    )

    /**
     * replayed defaults to false when omitted.
     */
    @Serializable private data class RotationDto(
        val requestId: String,
        val brainId: String,
        val recoveryKeyVersion: Long,
        val recoveryKeyId: String,
        val recoveryState: String,
        val recoveryStateVersion: Long,
        val replayed: Boolean = false,
    )

    /**
     * Has no epoch or targets, unlike the other screen task shapes.
     */
    @Serializable private data class PackageAckTaskDto(
        val taskId: String,
        val organizationId: String,
        val syncSpaceId: String,
        val brainId: String,
        val recoveryKeyVersion: Long,
        val recoveryKeyId: String,
        val authorityAssignmentId: String,
        val authorityPrincipalId: String,
        val authorityDeviceId: String,
        val expectedPolicyVersion: Long,
        val expectedRecoveryStateVersion: Long,
        val expectedMembershipVersion: Long,
        val expectedAccessVersion: Long,
        val expectedDeviceAuthorizationVersion: Long,
    )

    /**
     * No default on task, which is why the package-ack read cannot return null.
     */
    @Serializable private data class PackageAckTaskEnvelopeDto(val task: PackageAckTaskDto)

    /**
     * packageSha256 and signature are Base64 strings; publisherDeviceId is a plain id.
     */
    @Serializable private data class PackageAckCommitDto(
        val taskId: String,
        val recoveryKeyVersion: Long,
        val authorityAssignmentId: String,
        val expectedPolicyVersion: Long,
        val expectedRecoveryStateVersion: Long,
        val expectedMembershipVersion: Long,
        val expectedAccessVersion: Long,
        val expectedDeviceAuthorizationVersion: Long,
        val packageSha256: String,
        val publisherDeviceId: String,
        val signature: String,
    )
}
