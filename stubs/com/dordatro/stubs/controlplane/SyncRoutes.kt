// Part of the control-plane stand-in (see ControlPlaneStandIn.kt): device sessions and sync. A
// device proves its key for a control token, a syncing device gets a sync capability; pushes are
// checked (space, author, ciphertext hash, signature, known key epoch), given server sequence
// numbers and kept idempotently per (author, local seq); pulls hand them back after a cursor.
// Also the key scopes, epochs and wraps, the personal enrollment with SAS approval, the device
// list, revocation and security events, blobs (kept by id, hash-checked) and snapshots.
package com.dordatro.stubs.controlplane

import com.dordatro.desktop.core.crypto.Ed25519
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.ids.PersonalIdentityId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.sync.SnapshotDescriptorV1
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.network.sync.AcceptedEntryDto
import com.dordatro.desktop.core.network.sync.AccountEnrollmentResponseDto
import com.dordatro.desktop.core.network.sync.AccountScopeResponseDto
import com.dordatro.desktop.core.network.sync.AdvanceEpochRequestDto
import com.dordatro.desktop.core.network.sync.AdvanceEpochResponseDto
import com.dordatro.desktop.core.network.sync.AccountSyncEnableResponseDto
import com.dordatro.desktop.core.network.sync.AckWrapsResponseDto
import com.dordatro.desktop.core.network.sync.ApproveEnrollmentRequestDto
import com.dordatro.desktop.core.network.sync.BlobCommitRequestDto
import com.dordatro.desktop.core.network.sync.BlobReserveRequestDto
import com.dordatro.desktop.core.network.sync.BlobStateResponseDto
import com.dordatro.desktop.core.network.sync.BlobUrlResponseDto
import com.dordatro.desktop.core.network.sync.BrainRegisterRequestDto
import com.dordatro.desktop.core.network.sync.BrainRegisterResponseDto
import com.dordatro.desktop.core.network.sync.CapabilityResponseDto
import com.dordatro.desktop.core.network.sync.DeviceListEntryDto
import com.dordatro.desktop.core.network.sync.DeviceListResponseDto
import com.dordatro.desktop.core.network.sync.EnrollmentStateDto
import com.dordatro.desktop.core.network.sync.EnrollmentTargetDeviceDto
import com.dordatro.desktop.core.network.sync.KeyScopeDto
import com.dordatro.desktop.core.network.sync.KeyScopesResponseDto
import com.dordatro.desktop.core.network.sync.KeyWrapBatchRequestDto
import com.dordatro.desktop.core.network.sync.KeyWrapBatchResponseDto
import com.dordatro.desktop.core.network.sync.KeyWrapDto
import com.dordatro.desktop.core.network.sync.KeyWrapsResponseDto
import com.dordatro.desktop.core.network.sync.PullResponseDto
import com.dordatro.desktop.core.network.sync.PulledEntryDto
import com.dordatro.desktop.core.network.sync.PushRequestDto
import com.dordatro.desktop.core.network.sync.PushResponseDto
import com.dordatro.desktop.core.network.sync.RevokeDeviceRequestDto
import com.dordatro.desktop.core.network.sync.RevokeDeviceResponseDto
import com.dordatro.desktop.core.network.sync.SecurityEventDto
import com.dordatro.desktop.core.network.sync.SecurityEventsResponseDto
import com.dordatro.desktop.core.network.sync.SessionChallengeRequestDto
import com.dordatro.desktop.core.network.sync.SessionChallengeResponseDto
import com.dordatro.desktop.core.network.sync.SessionExchangeRequestDto
import com.dordatro.desktop.core.network.sync.SessionExchangeResponseDto
import com.dordatro.desktop.core.network.sync.SnapshotDescriptorDto
import com.dordatro.desktop.core.network.sync.SnapshotListResponseDto
import com.dordatro.desktop.core.network.sync.SnapshotPublishRequestDto
import com.dordatro.desktop.core.network.sync.SnapshotPublishResponseDto
import com.dordatro.desktop.core.network.sync.toDomainEnvelope
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal const val AUDIENCE_CONTROL = "dordatro-control-v1"
internal const val AUDIENCE_TEAM_CONTROL = "dordatro-team-control-v1"
internal const val AUDIENCE_SYNC = "dordatro-sync-v1"
internal const val FAMILY_PERSONAL_SYNC = "personal-sync-v1"
internal const val FAMILY_TEAM_SYNC = "team-sync-v1"
internal const val CONTROL_TOKEN_SECONDS = 900L
private const val ENROLLMENT_SECONDS = 900L
private const val MAX_PULL_PAGE = 512

/** The device behind a control token or sync capability, and the space it acts in. */
internal class DeviceCaller(val device: Device, val space: SyncSpace, val principalId: String, val team: Team?)

internal fun ControlPlaneStandIn.syncRoutes(router: Router) {
    router.route("POST", "/v1/device/session/challenge") { request ->
        val body = request.json(SessionChallengeRequestDto.serializer())
        synchronized(state) {
            val device = state.devices[body.deviceId]
            if (device?.personalIdentityId == null || device.standing != null) {
                throw Refusal(403, "DEVICE_NOT_APPROVED", "the device holds no place on an account")
            }
            val challenge = Challenge(state.newId(), StandInTokens.randomBytes(32), AUDIENCE_CONTROL, device.id, now().plusSeconds(300), null)
            state.challenges[challenge.id] = challenge
            ok(SessionChallengeResponseDto.serializer(), SessionChallengeResponseDto(challenge.id, B64.encodeToString(challenge.nonce)))
        }
    }
    router.route("POST", "/v1/device/session/exchange") { request ->
        val body = request.json(SessionExchangeRequestDto.serializer())
        synchronized(state) {
            val device = state.devices[body.deviceId] ?: throw Refusal(403, "DEVICE_NOT_APPROVED", "unknown device")
            consumeProof(ProofWire(body.challengeId, body.deviceId, body.nonce, body.clientTimestampMillis, body.signature), AUDIENCE_CONTROL, null, device.ed25519)
            val account = state.accounts[device.personalIdentityId] ?: throw Refusal(403, "DEVICE_NOT_APPROVED", "no account")
            if (device.standing != null) throw Refusal(403, "DEVICE_REVOKED", "the device lost its place")
            val token = tokens.issue(
                mapOf("sub" to device.id, "aud" to AUDIENCE_CONTROL, "space" to account.syncSpaceId, "pid" to account.personalIdentityId),
                CONTROL_TOKEN_SECONDS,
            )
            ok(SessionExchangeResponseDto.serializer(), SessionExchangeResponseDto(token, CONTROL_TOKEN_SECONDS.toInt()))
        }
    }
    router.route("POST", "/v1/sync/capability") { request ->
        val version = runCatching { request.jsonObject()["chatPresentationVersion"]?.jsonPrimitive?.intOrNull }.getOrNull()
        synchronized(state) {
            val caller = requireDeviceCaller(request)
            val account = personalAccountOf(caller)
            if (caller.device.syncState != "ACTIVE") throw Refusal(403, "DEVICE_NOT_APPROVED", "the device does not sync")
            if (!account.paidAt(now())) throw Refusal(403, "ENTITLEMENT_INACTIVE", "sync is not part of the account's plan")
            caller.device.chatPresentationVersion = version
            val capability = tokens.issue(
                mapOf(
                    "sub" to caller.device.id, "principal" to account.personalIdentityId, "space" to account.syncSpaceId,
                    "aud" to AUDIENCE_SYNC, "fam" to FAMILY_PERSONAL_SYNC,
                ),
                CONTROL_TOKEN_SECONDS,
            )
            ok(CapabilityResponseDto.serializer(), CapabilityResponseDto(capability, CONTROL_TOKEN_SECONDS.toInt(), 1))
        }
    }
    router.route("POST", "/v1/personal/enrollment/account-first") { request ->
        synchronized(state) {
            val caller = requireDeviceCaller(request)
            val account = personalAccountOf(caller)
            if (!account.paidAt(now())) throw Refusal(403, "PLAN_UPGRADE_REQUIRED", "sync needs a paid plan")
            val device = caller.device
            val syncing = account.deviceIds.mapNotNull { state.devices[it] }.filter { it.id != device.id && it.standing == null && it.syncState == "ACTIVE" }
            if (device.syncState != "ACTIVE" && syncing.isNotEmpty()) {
                throw Refusal(409, "SYNC_ALREADY_ENABLED", "the account already syncs: join it from another device")
            }
            device.syncState = "ACTIVE"
            caller.space.ensureScope("ACCOUNT_PRIVATE", NIL_UUID)
            caller.space.event("SYNC_ENABLED", device.id, device.id, now())
            ok(AccountSyncEnableResponseDto.serializer(), AccountSyncEnableResponseDto(account.syncSpaceId, device.id, "CONTENT"))
        }
    }
    router.route("POST", "/v1/personal/enrollment/account-begin") { request ->
        synchronized(state) {
            val caller = requireDeviceCaller(request)
            val account = personalAccountOf(caller)
            if (!account.paidAt(now())) throw Refusal(403, "PLAN_UPGRADE_REQUIRED", "sync needs a paid plan")
            val device = caller.device
            if (device.syncState == "ACTIVE") {
                return@synchronized ok(AccountEnrollmentResponseDto.serializer(), AccountEnrollmentResponseDto("TRUSTED", account.syncSpaceId))
            }
            val approvers = account.deviceIds.mapNotNull { state.devices[it] }.filter { it.standing == null && it.syncState == "ACTIVE" }
            if (approvers.isEmpty()) throw Refusal(409, "ENROLLMENT_STATE_INVALID", "no syncing device can approve this one")
            val enrollment = Enrollment(state.newId(), device.id, account.syncSpaceId, StandInTokens.randomBytes(32), now().plusSeconds(ENROLLMENT_SECONDS), "PENDING_VERIFICATION")
            caller.space.enrollments[enrollment.id] = enrollment
            device.syncState = "PENDING_VERIFICATION"
            device.enrollmentId = enrollment.id
            ok(
                AccountEnrollmentResponseDto.serializer(),
                AccountEnrollmentResponseDto("PENDING", account.syncSpaceId, enrollment.id, B64.encodeToString(enrollment.nonce), enrollment.expiresAt.toString()),
            )
        }
    }
    router.route("GET", "/v1/personal/enrollment/{id}") { request ->
        synchronized(state) {
            val enrollment = enrollment(request.path("id"))
            // Only a device already in the space is shown the SAS context.
            val reader = request.bearer()?.let { runCatching { requireDeviceCaller(request) }.getOrNull() }
            val trusted = reader != null && reader.space.id == enrollment.syncSpaceId && reader.device.syncState == "ACTIVE"
            ok(EnrollmentStateDto.serializer(), enrollmentState(enrollment, withContext = trusted))
        }
    }
    router.route("POST", "/v1/personal/enrollment/{id}/verify") { request ->
        synchronized(state) {
            val enrollment = enrollment(request.path("id"))
            if (enrollment.state == "PENDING_VERIFICATION") {
                enrollment.state = "PENDING_APPROVAL"
                state.devices[enrollment.deviceId]?.syncState = "PENDING_APPROVAL"
            }
            ok(EnrollmentStateDto.serializer(), enrollmentState(enrollment, withContext = false))
        }
    }
    router.route("POST", "/v1/personal/enrollment/{id}/approve") { request ->
        val body = request.json(ApproveEnrollmentRequestDto.serializer())
        synchronized(state) {
            val caller = requireDeviceCaller(request)
            val account = personalAccountOf(caller)
            val enrollment = enrollment(request.path("id"))
            if (caller.device.syncState != "ACTIVE" || enrollment.syncSpaceId != caller.space.id) {
                throw Refusal(403, "DEVICE_NOT_APPROVED", "only a syncing device of the space approves")
            }
            if (enrollment.state != "PENDING_APPROVAL") throw Refusal(409, "ENROLLMENT_STATE_INVALID", "the enrollment is ${enrollment.state}")
            val target = state.devices.getValue(enrollment.deviceId)
            val transcript = ProtocolV1Transcripts.deviceApproval(
                PersonalIdentityId(account.personalIdentityId), SyncSpaceId(account.syncSpaceId), DeviceId(target.id),
                target.x25519, target.ed25519, enrollment.nonce,
            )
            if (!verifies(caller.device.ed25519, transcript, body.signature)) {
                throw Refusal(403, "REQUEST_INVALID", "the approval signature does not verify")
            }
            enrollment.state = "KEY_DELIVERY"
            target.syncState = "KEY_DELIVERY"
            caller.space.event("DEVICE_APPROVED", caller.device.id, target.id, now())
            ok(EnrollmentStateDto.serializer(), enrollmentState(enrollment, withContext = false))
        }
    }
    router.route("POST", "/v1/personal/enrollment/{id}/reject") { request ->
        synchronized(state) {
            val caller = requireDeviceCaller(request)
            val enrollment = enrollment(request.path("id"))
            if (caller.device.syncState != "ACTIVE" || enrollment.syncSpaceId != caller.space.id) {
                throw Refusal(403, "DEVICE_NOT_APPROVED", "only a syncing device of the space rejects")
            }
            if (enrollment.state == "PENDING_VERIFICATION" || enrollment.state == "PENDING_APPROVAL") {
                enrollment.state = "REJECTED"
                state.devices[enrollment.deviceId]?.apply { syncState = null; enrollmentId = null }
                caller.space.event("DEVICE_REJECTED", caller.device.id, enrollment.deviceId, now())
            }
            ok(EnrollmentStateDto.serializer(), enrollmentState(enrollment, withContext = false))
        }
    }
    router.route("GET", "/v1/key-scopes") { request ->
        synchronized(state) {
            val caller = requireKeyHolder(request)
            val scopes = caller.space.scopes.flatMap { (scope, epochs) ->
                epochs.map { KeyScopeDto(scope.first, scope.second, it.toString(), it == epochs.last()) }
            }.filter { visibleScope(caller, it.scopeKind, it.scopeId) }
            ok(KeyScopesResponseDto.serializer(), KeyScopesResponseDto(scopes))
        }
    }
    router.route("POST", "/v1/key-scopes/account") { request ->
        synchronized(state) {
            val caller = requireKeyHolder(request)
            ok(AccountScopeResponseDto.serializer(), AccountScopeResponseDto(caller.space.ensureScope("ACCOUNT_PRIVATE", NIL_UUID).toString()))
        }
    }
    router.route("POST", "/v1/brains/register") { request ->
        val body = request.json(BrainRegisterRequestDto.serializer())
        synchronized(state) {
            val caller = requireKeyHolder(request)
            requireUuid(body.brainId)
            ok(BrainRegisterResponseDto.serializer(), BrainRegisterResponseDto(caller.space.ensureScope("BRAIN", body.brainId).toString()))
        }
    }
    router.route("POST", "/v1/key-epochs/advance") { request ->
        val body = request.json(AdvanceEpochRequestDto.serializer())
        synchronized(state) {
            val caller = requireKeyHolder(request)
            val epochs = caller.space.scopes[body.scopeKind to body.scopeId] ?: throw Refusal(404, "EPOCH_UNKNOWN", "no such key scope")
            if (epochs.last().toString() != body.expectedCurrentEpoch) throw Refusal(409, "EPOCH_STALE", "the current epoch is ${epochs.last()}")
            epochs += epochs.last() + 1
            caller.space.event("KEY_EPOCH_ADVANCED", caller.device.id, null, now())
            ok(AdvanceEpochResponseDto.serializer(), AdvanceEpochResponseDto(epochs.last().toString()))
        }
    }
    router.route("POST", "/v1/key-wraps/batch") { request ->
        val body = request.json(KeyWrapBatchRequestDto.serializer())
        synchronized(state) {
            val caller = requireKeyHolder(request)
            // Checked whole before any is kept, so a bad batch stores nothing.
            body.wraps.forEach { wrap ->
                val epochs = caller.space.scopes[wrap.scopeKind to wrap.scopeId]
                if (epochs == null || wrap.epoch.toLongOrNull() !in epochs) throw Refusal(409, "EPOCH_UNKNOWN", "no such key epoch")
                val target = state.devices[wrap.targetDeviceId]
                if (target == null || !inSpace(target, caller.space) || participation(target, caller.space) !in setOf("ACTIVE", "KEY_DELIVERY")) {
                    throw Refusal(409, "KEY_WRAP_INVALID", "the target device does not take keys in this space")
                }
                if (runCatching { Base64.getUrlDecoder().decode(wrap.wrappedKey) }.getOrNull()?.isNotEmpty() != true) {
                    throw Refusal(400, "KEY_WRAP_INVALID", "the wrapped key is not base64")
                }
            }
            body.wraps.forEach { wrap ->
                caller.space.wraps[listOf(wrap.scopeKind, wrap.scopeId, wrap.epoch, wrap.targetDeviceId)] = wrap.wrappedKey
            }
            ok(KeyWrapBatchResponseDto.serializer(), KeyWrapBatchResponseDto(body.wraps.size))
        }
    }
    router.route("GET", "/v1/key-wraps") { request ->
        synchronized(state) {
            val caller = requireKeyHolder(request)
            val wraps = caller.space.wraps.filterKeys { it[3] == caller.device.id }.map { (key, wrapped) ->
                KeyWrapDto(key[0], key[1], key[2], wrapped, 1)
            }
            ok(KeyWrapsResponseDto.serializer(), KeyWrapsResponseDto(wraps))
        }
    }
    router.route("POST", "/v1/key-wraps/ack") { request ->
        synchronized(state) {
            val caller = requireKeyHolder(request)
            val device = caller.device
            val hasWraps = caller.space.wraps.keys.any { it[3] == device.id }
            if (participation(device, caller.space) == "KEY_DELIVERY" && hasWraps) {
                setParticipation(device, caller.space, "ACTIVE")
                enrollmentIdOf(device, caller.space)?.let { caller.space.enrollments[it]?.state = "ACTIVE" }
                caller.space.event("DEVICE_JOINED", device.id, device.id, now())
            }
            ok(AckWrapsResponseDto.serializer(), AckWrapsResponseDto(participation(device, caller.space) ?: "NONE"))
        }
    }
    router.route("GET", "/v1/devices") { request ->
        synchronized(state) {
            val caller = requireDeviceCaller(request)
            ok(DeviceListResponseDto.serializer(), DeviceListResponseDto(spaceDevices(caller)))
        }
    }
    router.route("POST", "/v1/devices/{id}/revoke") { request ->
        val body = request.json(RevokeDeviceRequestDto.serializer())
        synchronized(state) {
            val caller = requireDeviceCaller(request)
            val target = state.devices[request.path("id")]
            if (target == null || !inSpace(target, caller.space) || participation(target, caller.space) == null) throw Refusal(404, "REQUEST_INVALID", "no such device in the space")
            if (participation(caller.device, caller.space) != "ACTIVE") throw Refusal(403, "DEVICE_NOT_APPROVED", "only a syncing device revokes")
            val transcript = ProtocolV1Transcripts.deviceRevoke(
                SyncSpaceId(caller.space.id), DeviceId(caller.device.id), DeviceId(target.id), requireUuid(body.requestId), body.clientTimestampMillis,
            )
            if (!verifies(caller.device.ed25519, transcript, body.signature)) throw Refusal(403, "REQUEST_INVALID", "the revocation signature does not verify")
            val activeLeft = spaceMembers(caller.space).count { participation(it, caller.space) == "ACTIVE" && it.id != target.id }
            if (participation(target, caller.space) == "ACTIVE" && activeLeft == 0) throw Refusal(409, "LAST_DEVICE_REVOCATION_BLOCKED", "the last syncing device can't be revoked")
            if (participation(target, caller.space) != "REVOKED") {
                setParticipation(target, caller.space, "REVOKED")
                caller.space.event("DEVICE_REVOKED", caller.device.id, target.id, now())
            }
            ok(RevokeDeviceResponseDto.serializer(), RevokeDeviceResponseDto("REVOKED"))
        }
    }
    router.route("GET", "/v1/devices/security-events") { request ->
        synchronized(state) {
            val caller = requireDeviceCaller(request)
            val after = request.query["after"]?.toLongOrNull() ?: 0L
            val events = caller.space.events.filter { it.seq > after }.map {
                SecurityEventDto(it.seq.toString(), it.eventType, it.actorDeviceId, it.targetDeviceId, it.createdAt.toString())
            }
            ok(SecurityEventsResponseDto.serializer(), SecurityEventsResponseDto(events))
        }
    }
    router.route("POST", "/v1/sync/push") { request ->
        val body = request.json(PushRequestDto.serializer())
        synchronized(state) { push(requireCapability(request), body) }
    }
    router.route("GET", "/v1/sync/pull") { request ->
        synchronized(state) {
            val caller = requireCapability(request)
            val after = request.query["after"]?.toLongOrNull() ?: throw Refusal(400, "CURSOR_INVALID", "after is not a number")
            val until = request.query["until"]?.let { it.toLongOrNull() ?: throw Refusal(400, "CURSOR_INVALID", "until is not a number") }
            val limit = (request.query["limit"]?.toIntOrNull() ?: 128).coerceIn(1, MAX_PULL_PAGE)
            val streamId = request.query["streamId"]
            val top = until ?: caller.space.log.lastOrNull()?.serverSeq ?: 0L
            val visible = caller.space.log.filter { it.serverSeq > after && it.serverSeq <= top }
                .filter { streamId == null || it.envelope.streamId == streamId }
                .filter { visibleEntry(caller, it) }
            val page = visible.take(limit)
            val hasMore = visible.size > page.size
            val highWater = if (hasMore) page.last().serverSeq else maxOf(top, after)
            ok(
                PullResponseDto.serializer(),
                PullResponseDto(
                    entries = page.map { PulledEntryDto(it.serverSeq.toString(), it.acceptedAt, it.envelope) },
                    highWaterMark = highWater.toString(),
                    hasMore = hasMore,
                    streamId = streamId,
                ),
            )
        }
    }
    router.route("POST", "/v1/blobs/reserve") { request ->
        val body = request.json(BlobReserveRequestDto.serializer())
        synchronized(state) {
            val caller = requireKeyHolder(request)
            requireUuid(body.blobId)
            val epochs = caller.space.scopes[scopeOf(body.streamKind, body.streamId)]
            if (epochs == null || body.keyEpoch.toLongOrNull() !in epochs) throw Refusal(409, "EPOCH_UNKNOWN", "no such key epoch for the blob's stream")
            val blob = caller.space.blobs.getOrPut(body.blobId) { Blob(body.blobId, body.streamKind, body.streamId, body.keyEpoch, body.contentRole) }
            ok(BlobStateResponseDto.serializer(), BlobStateResponseDto(blob.state))
        }
    }
    router.route("POST", "/v1/blobs/{id}/upload-url") { request ->
        synchronized(state) {
            val blob = blobOf(requireKeyHolder(request), request.path("id"))
            if (blob.state != "RESERVED") throw Refusal(409, "REQUEST_INVALID", "the blob is ${blob.state}")
            ok(BlobUrlResponseDto.serializer(), BlobUrlResponseDto("/v1/blob-objects/${blob.id}?t=${blob.uploadToken}", 600, blob.keyEpoch))
        }
    }
    router.route("PUT", "/v1/blob-objects/{id}") { request ->
        val bytes = request.body
        synchronized(state) {
            val blob = blobOf(requireKeyHolder(request), request.path("id"))
            if (request.query["t"] != blob.uploadToken) throw Refusal(403, "TOKEN_INVALID", "not this blob's upload address")
            if (blob.state != "RESERVED") throw Refusal(409, "REQUEST_INVALID", "the blob is ${blob.state}")
            if (request.header("x-dordatro-sha256") != sha256(bytes)) throw Refusal(400, "ENVELOPE_INVALID", "the object does not match its hash")
            blob.bytes = bytes
            blob.sha256 = sha256(bytes)
            ok(BlobStateResponseDto.serializer(), BlobStateResponseDto("UPLOADED"))
        }
    }
    router.route("POST", "/v1/blobs/{id}/commit") { request ->
        val body = request.json(BlobCommitRequestDto.serializer())
        synchronized(state) {
            val blob = blobOf(requireKeyHolder(request), request.path("id"))
            val bytes = blob.bytes ?: throw Refusal(409, "REQUEST_INVALID", "nothing was uploaded")
            if (body.ciphertextSha256 != blob.sha256 || body.ciphertextSize != bytes.size.toString()) {
                throw Refusal(409, "ENVELOPE_INVALID", "the commit does not match the upload")
            }
            if (blob.state == "RESERVED") blob.state = "COMMITTED"
            ok(BlobStateResponseDto.serializer(), BlobStateResponseDto(blob.state))
        }
    }
    router.route("POST", "/v1/blobs/{id}/reference") { request ->
        synchronized(state) {
            val blob = blobOf(requireKeyHolder(request), request.path("id"))
            if (blob.state == "RESERVED") throw Refusal(409, "REQUEST_INVALID", "the blob is not committed")
            blob.state = "REFERENCED"
            ok(BlobStateResponseDto.serializer(), BlobStateResponseDto(blob.state))
        }
    }
    router.route("POST", "/v1/blobs/{id}/download-url") { request ->
        synchronized(state) {
            val caller = requireKeyHolder(request)
            val blob = blobOf(caller, request.path("id"))
            if (blob.bytes == null || blob.state == "RESERVED") throw Refusal(404, "REQUEST_INVALID", "the blob is not committed")
            ok(BlobUrlResponseDto.serializer(), BlobUrlResponseDto("/v1/blob-objects/${blob.id}", 600, blob.keyEpoch))
        }
    }
    router.route("GET", "/v1/blob-objects/{id}") { request ->
        synchronized(state) {
            val blob = blobOf(requireKeyHolder(request), request.path("id"))
            val bytes = blob.bytes?.takeIf { blob.state != "RESERVED" } ?: throw Refusal(404, "REQUEST_INVALID", "the blob is not committed")
            Reply.Bytes(200, bytes, "application/octet-stream")
        }
    }
    router.route("POST", "/v1/snapshots/publish") { request ->
        val body = request.json(SnapshotPublishRequestDto.serializer())
        synchronized(state) { publishSnapshot(requireKeyHolder(request), body) }
    }
    router.route("GET", "/v1/snapshots") { request ->
        synchronized(state) {
            val caller = requireKeyHolder(request)
            val snapshots = caller.space.snapshots.values.filter { visibleScope(caller, if (it.streamKind == "ACCOUNT_PRIVATE") "ACCOUNT_PRIVATE" else it.streamKind, it.streamId) }
            ok(SnapshotListResponseDto.serializer(), SnapshotListResponseDto(snapshots))
        }
    }
}

/** The caller of a control-token route: a personal device or a team device. */
internal fun ControlPlaneStandIn.requireDeviceCaller(request: StandInRequest): DeviceCaller {
    val bearer = request.bearer()
    tokens.verify(bearer, AUDIENCE_CONTROL)?.let { claims ->
        val device = state.devices[claims.require("sub")] ?: throw Refusal(401, "TOKEN_INVALID", "unknown device")
        if (device.standing != null) throw Refusal(403, "DEVICE_REVOKED", "the device lost its place")
        if (device.syncState == "REVOKED") throw Refusal(403, "DEVICE_REVOKED", "the device was revoked")
        val space = state.space(claims.require("space"))
        return DeviceCaller(device, space, claims.require("pid"), null)
    }
    tokens.verify(bearer, AUDIENCE_TEAM_CONTROL)?.let { claims -> return teamCaller(claims) }
    throw Refusal(401, "TOKEN_INVALID", "no valid control token")
}

/** A caller that holds (or is receiving) the space's keys. */
private fun ControlPlaneStandIn.requireKeyHolder(request: StandInRequest): DeviceCaller {
    val caller = requireDeviceCaller(request)
    if (caller.team == null && caller.device.syncState !in setOf("ACTIVE", "KEY_DELIVERY")) {
        throw Refusal(403, "DEVICE_NOT_APPROVED", "the device does not sync")
    }
    return caller
}

private fun ControlPlaneStandIn.requireCapability(request: StandInRequest): DeviceCaller {
    val claims = tokens.verify(request.bearer(), AUDIENCE_SYNC) ?: throw Refusal(401, "SYNC_CAPABILITY_INVALID", "no valid sync capability")
    val device = state.devices[claims.require("sub")] ?: throw Refusal(401, "SYNC_CAPABILITY_INVALID", "unknown device")
    val space = state.space(claims.require("space"))
    return when (claims.string("fam")) {
        FAMILY_PERSONAL_SYNC -> {
            val account = state.accounts[device.personalIdentityId] ?: throw Refusal(401, "SYNC_CAPABILITY_INVALID", "no account")
            if (device.standing != null || device.syncState == "REVOKED") throw Refusal(403, "DEVICE_REVOKED", "the device was revoked")
            if (!account.paidAt(now())) throw Refusal(403, "ENTITLEMENT_INACTIVE", "sync is not part of the account's plan")
            DeviceCaller(device, space, account.personalIdentityId, null)
        }
        FAMILY_TEAM_SYNC -> teamSyncCaller(claims, device, space)
        else -> throw Refusal(401, "SYNC_CAPABILITY_INVALID", "unknown capability family")
    }
}

private fun ControlPlaneStandIn.personalAccountOf(caller: DeviceCaller): PersonalAccount =
    caller.device.personalIdentityId?.let { state.accounts[it] }?.takeIf { caller.team == null }
        ?: throw Refusal(403, "DEVICE_NOT_APPROVED", "not a personal device")

private fun ControlPlaneStandIn.enrollment(id: String): Enrollment {
    val enrollment = state.spaces.values.firstNotNullOfOrNull { it.enrollments[id] } ?: throw Refusal(404, "ENROLLMENT_STATE_INVALID", "no such enrollment")
    if ((enrollment.state == "PENDING_VERIFICATION" || enrollment.state == "PENDING_APPROVAL") && enrollment.expiresAt.isBefore(now())) {
        enrollment.state = "EXPIRED"
        state.devices[enrollment.deviceId]?.apply { syncState = null; enrollmentId = null }
    }
    return enrollment
}

private fun ControlPlaneStandIn.enrollmentState(enrollment: Enrollment, withContext: Boolean): EnrollmentStateDto {
    val device = state.devices.getValue(enrollment.deviceId)
    return EnrollmentStateDto(
        state = enrollment.state,
        nonce = if (withContext) B64.encodeToString(enrollment.nonce) else null,
        expiresAt = enrollment.expiresAt.toString(),
        targetDevice = if (withContext) {
            EnrollmentTargetDeviceDto(device.id, device.displayName, device.platform, B64.encodeToString(device.x25519), B64.encodeToString(device.ed25519))
        } else {
            null
        },
    )
}

internal fun ControlPlaneStandIn.inSpace(device: Device, space: SyncSpace): Boolean =
    spaceMembers(space).any { it.id == device.id }

/** The devices taking part in [space]. */
internal fun ControlPlaneStandIn.spaceMembers(space: SyncSpace): List<Device> {
    val account = state.accounts.values.firstOrNull { it.syncSpaceId == space.id }
    if (account != null) return account.deviceIds.mapNotNull { state.devices[it] }.filter { it.standing == null }
    val team = state.teams.values.firstOrNull { it.syncSpaceId == space.id } ?: return emptyList()
    return state.devices.values.filter { it.organizationId == team.organizationId }
}

private fun ControlPlaneStandIn.spaceDevices(caller: DeviceCaller): List<DeviceListEntryDto> =
    spaceMembers(caller.space).filter { participation(it, caller.space) != null }.map { device ->
        DeviceListEntryDto(
            deviceId = device.id,
            displayName = device.displayName,
            platform = device.platform,
            state = participation(device, caller.space) ?: "NONE",
            isSelf = device.id == caller.device.id,
            enrollmentId = enrollmentIdOf(device, caller.space),
            x25519PublicKey = B64.encodeToString(device.x25519),
            ed25519PublicKey = B64.encodeToString(device.ed25519),
            ownerPrincipalId = device.principalId ?: device.personalIdentityId,
            authorizationState = if (caller.team != null) device.authorizationState else null,
            globalState = if (caller.team != null) (if (device.standing == null) "ACTIVE" else "REVOKED") else null,
            participationPurpose = "CONTENT",
            enrollmentState = enrollmentIdOf(device, caller.space)?.let { caller.space.enrollments[it]?.state },
            chatPresentationVersion = device.chatPresentationVersion,
        )
    }

private fun ControlPlaneStandIn.push(caller: DeviceCaller, body: PushRequestDto): Reply {
    val space = caller.space
    val accepted = mutableListOf<AcceptedEntryDto>()
    fun refuse(status: Int, code: String, message: String, localSeq: String): Nothing {
        val authorMax = space.accepted.keys.filter { it.first == caller.device.id }.maxOfOrNull { it.second }
        throw Refusal(
            status, code, message,
            extra = buildJsonObject {
                put("failedLocalSeq", localSeq)
                authorMax?.let { put("authorMaxLocalSeq", it.toString()) }
                put("accepted", WIRE_JSON.encodeToJsonElement(kotlinx.serialization.builtins.ListSerializer(AcceptedEntryDto.serializer()), accepted) as JsonArray)
            },
        )
    }
    for (wire in body.envelopes) {
        val envelope = wire.toDomainEnvelope() ?: refuse(400, "ENVELOPE_INVALID", "the envelope does not decode", wire.localSeq)
        if (wire.syncSpaceId != space.id || wire.authorDeviceId != caller.device.id) {
            refuse(403, "ENVELOPE_FORBIDDEN", "the envelope is for another space or author", wire.localSeq)
        }
        if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(envelope.payloadCiphertext), envelope.ciphertextSha256)) {
            refuse(400, "ENVELOPE_INVALID", "the ciphertext does not match its hash", wire.localSeq)
        }
        val signed = runCatching { ProtocolV1Transcripts.clientEnvelope(envelope) }.getOrNull()
            ?: refuse(400, "ENVELOPE_INVALID", "the envelope is over the protocol limits", wire.localSeq)
        if (!verifies(caller.device.ed25519, signed, wire.signature)) {
            refuse(400, "ENVELOPE_SIGNATURE_INVALID", "the envelope signature does not verify", wire.localSeq)
        }
        val scope = scopeOf(envelope.stream)
        if (!visibleScope(caller, scope.first, scope.second)) refuse(403, "ENVELOPE_FORBIDDEN", "no write access to the stream", wire.localSeq)
        val epochs = space.scopes[scope] ?: refuse(409, "EPOCH_UNKNOWN", "the stream has no key scope", wire.localSeq)
        if (envelope.keyEpoch.value !in epochs) refuse(409, "EPOCH_UNKNOWN", "unknown key epoch", wire.localSeq)
        val key = caller.device.id to envelope.localSeq
        val earlier = space.accepted[key]
        if (earlier != null) {
            val same = space.log.first { it.serverSeq == earlier }.envelope == wire
            if (!same) refuse(409, "IDEMPOTENCY_CONFLICT", "another envelope has this local seq", wire.localSeq)
            accepted += AcceptedEntryDto(wire.localSeq, earlier.toString())
            continue
        }
        val serverSeq = (space.log.lastOrNull()?.serverSeq ?: 0L) + 1
        space.log += LogEntry(serverSeq, now().toEpochMilli(), wire)
        space.accepted[key] = serverSeq
        accepted += AcceptedEntryDto(wire.localSeq, serverSeq.toString())
    }
    return ok(PushResponseDto.serializer(), PushResponseDto(accepted))
}

private fun ControlPlaneStandIn.publishSnapshot(caller: DeviceCaller, body: SnapshotPublishRequestDto): Reply {
    val stream = streamOf(body.streamKind, body.streamId)
    val scope = scopeOf(stream)
    if (!visibleScope(caller, scope.first, scope.second)) throw Refusal(403, "ENVELOPE_FORBIDDEN", "no access to the stream")
    val blob = caller.space.blobs[body.snapshotBlobId]
    if (blob == null || blob.state == "RESERVED" || blob.sha256 != body.ciphertextSha256) throw Refusal(409, "REQUEST_INVALID", "the snapshot blob is not committed")
    val decoder = Base64.getUrlDecoder()
    val descriptor = try {
        SnapshotDescriptorV1(
            syncSpaceId = SyncSpaceId(caller.space.id),
            stream = stream,
            baseServerSeq = body.baseServerSeq.toLong(),
            resourceCount = body.resourceCount.toLong(),
            snapshotBlobId = BlobId(body.snapshotBlobId),
            keyEpoch = KeyEpoch(body.keyEpoch.toLong()),
            ciphertextSha256 = decoder.decode(body.ciphertextSha256),
            ciphertextSize = body.ciphertextSize.toLong(),
            manifestSha256 = decoder.decode(body.manifestSha256),
            publisherDeviceId = DeviceId(caller.device.id),
            supportedEntityTypes = body.supportedEntityTypes.map { SyncEntityType.fromCode(it) ?: throw IllegalArgumentException("entity type") }.toSet(),
        )
    } catch (failure: IllegalArgumentException) {
        throw Refusal(400, "REQUEST_INVALID", "the snapshot descriptor does not decode")
    }
    if (!verifies(caller.device.ed25519, ProtocolV1Transcripts.snapshotDescriptor(descriptor), body.signature)) {
        throw Refusal(400, "ENVELOPE_SIGNATURE_INVALID", "the snapshot signature does not verify")
    }
    caller.space.snapshots[body.streamKind to body.streamId] = SnapshotDescriptorDto(
        streamKind = body.streamKind,
        streamId = body.streamId,
        baseServerSeq = body.baseServerSeq,
        snapshotBlobId = body.snapshotBlobId,
        keyEpoch = body.keyEpoch,
        ciphertextSha256 = body.ciphertextSha256,
        ciphertextSize = body.ciphertextSize,
        manifestSha256 = body.manifestSha256,
        manifestBlobIds = body.manifestBlobIds,
        supportedEntityTypes = body.supportedEntityTypes,
        resourceCount = body.resourceCount,
        publisherDeviceId = caller.device.id,
        signature = body.signature,
        snapshotVersion = 1,
        protocolVersion = 1,
    )
    return ok(SnapshotPublishResponseDto.serializer(), SnapshotPublishResponseDto("ACCEPTED"))
}

private fun blobOf(caller: DeviceCaller, id: String): Blob {
    return caller.space.blobs[id] ?: throw Refusal(404, "REQUEST_INVALID", "no such blob")
}

private fun streamOf(kind: String, id: String): SyncStream = when (kind) {
    "ACCOUNT_PRIVATE" -> SyncStream.AccountPrivate
    "BRAIN" -> SyncStream.Brain(BrainId(id))
    "MEMBER_PRIVATE" -> SyncStream.MemberPrivate(PrincipalId(id))
    else -> throw Refusal(400, "REQUEST_INVALID", "unknown stream kind")
}

internal fun scopeOf(stream: SyncStream): Pair<String, String> = when (stream) {
    SyncStream.AccountPrivate -> "ACCOUNT_PRIVATE" to NIL_UUID
    is SyncStream.Brain -> "BRAIN" to stream.brainId.value
    is SyncStream.MemberPrivate -> "MEMBER_PRIVATE" to stream.principalId.value
}

private fun scopeOf(kind: String, id: String): Pair<String, String> = scopeOf(streamOf(kind, id))

/** Whether [caller] may read and write the key scope (a team narrows this to its access). */
private fun ControlPlaneStandIn.visibleScope(caller: DeviceCaller, kind: String, id: String): Boolean =
    caller.team?.let { teamScopeVisible(caller, kind, id) } ?: true

private fun ControlPlaneStandIn.visibleEntry(caller: DeviceCaller, entry: LogEntry): Boolean {
    val stream = entry.envelope.toDomainEnvelope()?.stream ?: return false
    val scope = scopeOf(stream)
    return visibleScope(caller, scope.first, scope.second)
}

/** A device's sync participation in [space]: personal and team participation are kept apart. */
internal fun participation(device: Device, space: SyncSpace): String? = if (space.kind == "TEAM") device.teamState else device.syncState

private fun setParticipation(device: Device, space: SyncSpace, value: String) {
    if (space.kind == "TEAM") device.teamState = value else device.syncState = value
}

private fun enrollmentIdOf(device: Device, space: SyncSpace): String? = if (space.kind == "TEAM") device.teamEnrollmentId else device.enrollmentId

internal fun verifies(key: ByteArray, message: ByteArray, signature: String): Boolean {
    val bytes = runCatching { Base64.getUrlDecoder().decode(signature) }.getOrNull() ?: return false
    return runCatching { Ed25519.verify(key, message, bytes) }.getOrDefault(false)
}

private fun sha256(bytes: ByteArray): String = B64.encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes))
