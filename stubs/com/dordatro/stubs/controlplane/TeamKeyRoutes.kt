// Part of the control-plane stand-in (see ControlPlaneStandIn.kt): a team's brains and the keys
// its devices hand each other. Brains (normal mode) with per-member access, roles and lifecycle;
// brain key delivery tasks (a device that holds the brain key wraps it for the devices of members
// with access that lack it, plus a wrap for the organization's recovery key) whose commits are
// checked against the key-delivery transcript signed by the authority device; current wraps and
// peers; the brain directory key and its encrypted entries; a member's private-stream key
// delivered among the member's own devices; and the recovery authority (which members may hold
// the organization's recovery capability, and its delivery to their devices). Screened brains and
// break-glass access are not served: they answer NOT_FOUND.
package com.dordatro.stubs.controlplane

import com.dordatro.desktop.core.auth.team.BrainKeyDeliveryTarget
import com.dordatro.desktop.core.auth.team.BrainKeyDeliveryTask
import com.dordatro.desktop.core.auth.team.BrainKeyWrap
import com.dordatro.desktop.core.auth.team.BrainRecoveryRecipient
import com.dordatro.desktop.core.auth.team.BrainRecoveryWrap
import com.dordatro.desktop.core.auth.team.MemberPrivateKeyDeliveryTarget
import com.dordatro.desktop.core.auth.team.MemberPrivateKeyDeliveryTask
import com.dordatro.desktop.core.auth.team.MemberPrivateKeyWrap
import com.dordatro.desktop.core.auth.team.RecoveryAuthorityDeliveryTask
import com.dordatro.desktop.core.auth.team.RecoveryAuthorityDeviceWrap
import com.dordatro.desktop.core.auth.team.RecoveryAuthorityTarget
import com.dordatro.desktop.core.crypto.MemberPrivateKeyDeliveryTranscript
import com.dordatro.desktop.core.crypto.RecoveryAuthorityDeliveryTranscript
import com.dordatro.desktop.core.crypto.TeamKeyDeliveryTranscript
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.team.TeamBrainMode
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

internal class BrainAccess(val principalId: String, var role: String?, var state: String) {
    var version: Long = 1
}

internal class TeamBrain(val id: String, val createRequestId: String) {
    var lifecycle: String = "ACTIVE"
    var authorizationVersion: Long = 1
    var epoch: Long = 1
    var scopeVersion: Long = 1
    val access = linkedMapOf<String, BrainAccess>()

    /** (epoch, device) -> wrapped brain key. */
    val wraps = mutableMapOf<Pair<Long, String>, String>()
    val recoveryWraps = mutableMapOf<Long, String>()
    var directoryEntry: JsonObject? = null
    var task: BrainKeyDeliveryTask? = null
}

/** A team's keys beside its brains: member-private keys, the directory key, the recovery authority. */
internal class TeamKeys {
    val brains = linkedMapOf<String, TeamBrain>()

    /** Member-private keys: principal -> epoch, and (principal, device) -> wrap of that epoch. */
    val memberEpochs = mutableMapOf<String, Long>()
    val memberWraps = mutableMapOf<Pair<String, String>, String>()
    val memberTasks = mutableMapOf<String, MemberPrivateKeyDeliveryTask>()

    var directoryEpoch: Long = 1
    val directoryWraps = mutableMapOf<String, String>()

    /** Principals that may hold the organization's recovery capability, and its device wraps. */
    val recoveryAuthorities = linkedSetOf<String>()
    var recoveryPolicyVersion: Long = 1
    val recoveryWraps = mutableMapOf<String, String>()
    val recoveryTasks = mutableMapOf<String, RecoveryAuthorityDeliveryTask>()
}

@Serializable
private class BrainSummaryWire(
    val brainId: String,
    val lifecycle: String,
    val desiredRole: String? = null,
    val effectiveRole: String? = null,
    val accessState: String,
    val brainAuthorizationVersion: Long,
    val accessAuthorizationVersion: Long,
    val mode: String,
    val restricted: Boolean,
    val keyDeliveryPending: Boolean,
    val keyState: String,
    val keyEpoch: Long,
)

@Serializable
private class RevokedBrainWire(val brainId: String, val accessVersion: Long)

@Serializable
private class BrainListingWire(val brains: List<BrainSummaryWire>, val revoked: List<RevokedBrainWire>)

@Serializable
private class AccessEntryWire(val memberId: String, val desiredRole: String? = null, val effectiveRole: String? = null, val accessState: String, val accessVersion: Long)

@Serializable
private class AccessListWire(val entries: List<AccessEntryWire>)

@Serializable
private class BrainCreateWire(val requestId: String)

@Serializable
private class BrainMutationWire(val brainId: String, val lifecycle: String, val accessState: String, val desiredRole: String? = null, val authorizationVersion: Long)

@Serializable
private class BrainLifecycleWire(val action: String, val expectedAuthorizationVersion: Long)

@Serializable
private class BrainRoleChangeWire(val desiredRole: String? = null, val expectedAccessVersion: Long? = null, val replacementMemberId: String? = null)

@Serializable
private class KeyTargetWire(val deviceId: String, val x25519PublicKey: String)

@Serializable
private class RecoveryRecipientWire(val publicKey: String, val keyVersion: Long, val keyId: String)

@Serializable
private class BrainKeyTaskWire(
    val taskId: String,
    val organizationId: String,
    val syncSpaceId: String,
    val brainId: String,
    val epoch: Long,
    val authorityPrincipalId: String,
    val authorityDeviceId: String,
    val expectedScopeVersion: Long,
    val expectedMembershipVersion: Long,
    val expectedAccessVersion: Long,
    val expectedDeviceAuthorizationVersion: Long,
    val freshKeyRequired: Boolean,
    val targets: List<KeyTargetWire>,
    val recovery: RecoveryRecipientWire,
    val mode: String,
    val recoveryDomain: String,
)

@Serializable
private class BrainKeyTaskEnvelopeWire(val task: BrainKeyTaskWire? = null)

@Serializable
private class DeviceWrapWire(val targetDeviceId: String, val wrappedKey: String, val wrapAlgorithmVersion: Int)

@Serializable
private class BrainRecoveryWrapWire(val recoveryKeyVersion: Long, val recoveryKeyId: String, val wrappedKey: String, val wrapAlgorithmVersion: Int)

@Serializable
private class BrainKeyCommitWire(
    val taskId: String,
    val expectedScopeVersion: Long,
    val expectedMembershipVersion: Long,
    val expectedAccessVersion: Long,
    val expectedDeviceAuthorizationVersion: Long,
    val wraps: List<DeviceWrapWire>,
    val recoveryWrap: BrainRecoveryWrapWire,
    val signature: String,
)

@Serializable
private class BrainCurrentWrapWire(val brainId: String, val epoch: Long, val wrappedKey: String, val wrapAlgorithmVersion: Int, val mode: String, val recoveryDomain: String)

@Serializable
private class BrainPeerWire(val deviceId: String, val ownerPrincipalId: String, val ed25519PublicKey: String)

@Serializable
private class BrainPeersWire(val brainId: String, val peers: List<BrainPeerWire>)

@Serializable
private class DirectoryKeyTaskWire(val taskId: String, val epoch: Long, val expectedAuthorizationVersion: Long, val targets: List<KeyTargetWire>)

@Serializable
private class DirectoryKeyTaskEnvelopeWire(val task: DirectoryKeyTaskWire? = null)

@Serializable
private class DirectoryKeyCommitWire(val taskId: String, val epoch: Long, val expectedAuthorizationVersion: Long, val wraps: List<DeviceWrapWire>)

@Serializable
private class DirectoryEntryWire(val brainId: String, val directoryEpoch: Long, val entryVersion: Long, val ciphertext: String, val ciphertextSha256: String)

@Serializable
private class DirectoryEntriesWire(val entries: List<DirectoryEntryWire>)

@Serializable
private class MemberKeyTaskWire(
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
    val targets: List<KeyTargetWire>,
)

@Serializable
private class MemberKeyTaskEnvelopeWire(val task: MemberKeyTaskWire)

@Serializable
private class MemberKeyCommitWire(
    val taskId: String,
    val expectedScopeVersion: Long,
    val expectedMembershipVersion: Long,
    val expectedDeviceAuthorizationVersion: Long,
    val wraps: List<DeviceWrapWire>,
    val signature: String,
)

@Serializable
private class MemberCurrentWrapWire(val principalId: String, val epoch: Long, val wrappedKey: String, val wrapAlgorithmVersion: Int)

@Serializable
private class MemberPeerWire(val deviceId: String, val ed25519PublicKey: String, val ownerPrincipalId: String, val chatPresentationVersion: Int? = null, val isCurrentTarget: Boolean)

@Serializable
private class MemberPeersWire(val principalId: String, val peers: List<MemberPeerWire>)

@Serializable
private class AssignmentWire(val targetPrincipalId: String, val assigned: Boolean)

@Serializable
private class RecoveryMutationWire(val ok: Boolean, val changed: Boolean? = null, val audited: Boolean? = null, val reason: String? = null)

@Serializable
private class RecoveryTaskWire(
    val taskId: String,
    val organizationId: String,
    val recoveryKeyVersion: Long,
    val recoveryKeyId: String,
    val authorityPrincipalId: String,
    val authorityDeviceId: String,
    val expectedPolicyVersion: Long,
    val expectedMembershipVersion: Long,
    val expectedDeviceAuthorizationVersion: Long,
    val targets: List<KeyTargetWire>,
)

@Serializable
private class RecoveryTaskEnvelopeWire(val task: RecoveryTaskWire? = null)

@Serializable
private class RecoveryWrapWire(val targetDeviceId: String, val wrappedRecoveryCapability: String, val wrapAlgorithmVersion: Int)

@Serializable
private class RecoveryCommitWire(
    val taskId: String,
    val expectedPolicyVersion: Long,
    val expectedMembershipVersion: Long,
    val expectedDeviceAuthorizationVersion: Long,
    val wraps: List<RecoveryWrapWire>,
    val signature: String,
)

@Serializable
private class RecoveryCurrentWrapWire(val organizationId: String, val recoveryKeyVersion: Long, val recoveryKeyId: String, val wrappedRecoveryCapability: String, val wrapAlgorithmVersion: Int)

internal fun ControlPlaneStandIn.teamKeyRoutes(router: Router) {
    router.route("GET", "/v1/team/brains") { request ->
        synchronized(state) {
            val (caller, team) = teamOf(request)
            val mine = team.keys.brains.values.mapNotNull { brain -> brain.access[caller.principalId]?.let { brain to it } }
            ok(
                BrainListingWire.serializer(),
                BrainListingWire(
                    mine.filter { it.second.state != "REVOKED" && it.first.lifecycle != "DELETED" }.map { (brain, access) -> summary(brain, access, caller) },
                    mine.filter { it.second.state == "REVOKED" }.map { (brain, access) -> RevokedBrainWire(brain.id, access.version) },
                ),
            )
        }
    }
    router.route("POST", "/v1/team/brains") { request ->
        val body = request.json(BrainCreateWire.serializer())
        synchronized(state) {
            val (caller, team) = teamOf(request)
            if (!teamPaid(team)) throw Refusal(403, "COMMERCIAL_READ_ONLY", "the team's entitlement is not active")
            val brain = team.keys.brains.values.firstOrNull { it.createRequestId == body.requestId }
                ?: TeamBrain(state.newId(), body.requestId).also { brain ->
                    // The creator manages it and its devices will mint the first key.
                    brain.access[caller.principalId] = BrainAccess(caller.principalId, "MANAGER", "PENDING_KEY_DELIVERY")
                    team.keys.brains[brain.id] = brain
                    caller.space.ensureScope("BRAIN", brain.id)
                    audit(team, "BRAIN_CREATED", caller.principalId, brain.id)
                }
            val access = brain.access.getValue(caller.principalId)
            ok(BrainMutationWire.serializer(), BrainMutationWire(brain.id, brain.lifecycle, access.state, access.role, brain.authorizationVersion))
        }
    }
    router.route("GET", "/v1/team/brains/{id}/access") { request ->
        synchronized(state) {
            val (caller, team) = teamOf(request)
            val brain = brainOf(team, request.path("id"))
            requireBrainManager(team, brain, caller.principalId)
            ok(
                AccessListWire.serializer(),
                AccessListWire(brain.access.values.map { AccessEntryWire(it.principalId, it.role, it.role.takeIf { _ -> it.state == "ACTIVE" }, it.state, it.version) }),
            )
        }
    }
    router.route("POST", "/v1/team/brains/{id}/access/{memberId}") { request ->
        val body = request.json(BrainRoleChangeWire.serializer())
        synchronized(state) {
            val (caller, team) = teamOf(request)
            val brain = brainOf(team, request.path("id"))
            requireBrainManager(team, brain, caller.principalId)
            val target = team.member(request.path("memberId"))?.takeIf { it.state == "ACTIVE" } ?: throw Refusal(404, "NOT_FOUND", "no such member")
            val access = brain.access[target.principalId]
            if (access != null && body.expectedAccessVersion != null && access.version != body.expectedAccessVersion) throw Refusal(409, "AUTHZ_VERSION_STALE", "the access changed")
            val role = body.desiredRole
            if (role != null && role !in setOf("MANAGER", "CONTRIBUTOR", "READER")) throw Refusal(400, "REQUEST_INVALID", "unknown role")
            val managersLeft = brain.access.values.count { it.role == "MANAGER" && it.state != "REVOKED" && it.principalId != target.principalId }
            if (access?.role == "MANAGER" && role != "MANAGER" && managersLeft == 0) throw Refusal(409, "LAST_BRAIN_MANAGER", "a brain keeps one manager")
            val changed = when {
                role == null && access != null && access.state != "REVOKED" -> {
                    access.state = "REVOKED"
                    access.role = null
                    // A reader who left must not read what comes next: the brain takes a fresh key.
                    brain.epoch += 1
                    brain.scopeVersion += 1
                    caller.space.scopes.getOrPut("BRAIN" to brain.id) { mutableListOf() }.add(brain.epoch)
                    access
                }
                role != null && access == null -> BrainAccess(target.principalId, role, "PENDING_KEY_DELIVERY").also { brain.access[target.principalId] = it }
                role != null && access != null -> access.apply {
                    if (state == "REVOKED") state = "PENDING_KEY_DELIVERY"
                    this.role = role
                }
                else -> access ?: throw Refusal(404, "NOT_FOUND", "the member has no access")
            }
            changed.version += 1
            brain.authorizationVersion += 1
            audit(team, "BRAIN_ACCESS_CHANGED", caller.principalId, brain.id)
            ok(BrainMutationWire.serializer(), BrainMutationWire(brain.id, brain.lifecycle, changed.state, changed.role, changed.version))
        }
    }
    router.route("POST", "/v1/team/brains/{id}/lifecycle") { request ->
        val body = request.json(BrainLifecycleWire.serializer())
        synchronized(state) {
            val (caller, team) = teamOf(request)
            val brain = brainOf(team, request.path("id"))
            requireBrainManager(team, brain, caller.principalId)
            if (brain.authorizationVersion != body.expectedAuthorizationVersion) throw Refusal(409, "AUTHZ_VERSION_STALE", "the brain changed")
            brain.lifecycle = when (body.action.uppercase()) {
                "ARCHIVE" -> "ARCHIVED"
                "RESTORE", "UNARCHIVE" -> "ACTIVE"
                "DELETE" -> "DELETED"
                else -> throw Refusal(400, "REQUEST_INVALID", "unknown action")
            }
            brain.authorizationVersion += 1
            audit(team, "BRAIN_" + brain.lifecycle, caller.principalId, brain.id)
            val access = brain.access.getValue(caller.principalId)
            ok(BrainMutationWire.serializer(), BrainMutationWire(brain.id, brain.lifecycle, access.state, access.role, brain.authorizationVersion))
        }
    }
    router.route("GET", "/v1/team/brains/{id}/key/task") { request ->
        synchronized(state) {
            val (caller, team) = teamOf(request)
            val brain = brainOf(team, request.path("id"))
            ok(BrainKeyTaskEnvelopeWire.serializer(), BrainKeyTaskEnvelopeWire(brainKeyTask(caller, team, brain)?.let { brainTaskWire(it, team) }))
        }
    }
    router.route("POST", "/v1/team/brains/{id}/key/commit") { request ->
        val body = request.json(BrainKeyCommitWire.serializer())
        synchronized(state) {
            val (caller, team) = teamOf(request)
            val brain = brainOf(team, request.path("id"))
            val task = brain.task?.takeIf { it.taskId == body.taskId && it.authorityDeviceId.value == caller.device.id }
                ?: throw Refusal(409, "KEY_WRAP_INVALID", "no such task for this device")
            if (body.expectedScopeVersion != brain.scopeVersion || body.expectedAccessVersion != task.expectedAccessVersion ||
                body.expectedMembershipVersion != team.member(caller.principalId)!!.version ||
                body.expectedDeviceAuthorizationVersion != caller.device.authorizationVersion
            ) {
                throw Refusal(409, "AUTHZ_VERSION_STALE", "the brain or its access changed")
            }
            val wraps = body.wraps.map { BrainKeyWrap(DeviceId(it.targetDeviceId), decode(it.wrappedKey), it.wrapAlgorithmVersion) }
            val recoveryWrap = BrainRecoveryWrap(body.recoveryWrap.recoveryKeyVersion, decode(body.recoveryWrap.recoveryKeyId), decode(body.recoveryWrap.wrappedKey), body.recoveryWrap.wrapAlgorithmVersion)
            if (wraps.map { it.targetDeviceId }.toSet() != task.targets.map { it.deviceId }.toSet()) throw Refusal(409, "KEY_WRAP_INVALID", "the wraps are not for the task's targets")
            if (!verifies(caller.device.ed25519, TeamKeyDeliveryTranscript.commit(task, wraps, recoveryWrap), body.signature)) {
                throw Refusal(401, "SESSION_SIGNATURE_INVALID", "the delivery signature does not verify")
            }
            body.wraps.forEach { brain.wraps[task.epoch to it.targetDeviceId] = it.wrappedKey }
            brain.recoveryWraps[task.epoch] = body.recoveryWrap.wrappedKey
            brain.task = null
            caller.space.scopes.getOrPut("BRAIN" to brain.id) { mutableListOf() }.let { if (task.epoch !in it) it += task.epoch }
            brain.access.values.filter { it.state == "PENDING_KEY_DELIVERY" }.forEach { access ->
                if (teamDevices(team, access.principalId).any { brain.wraps.containsKey(task.epoch to it.id) }) {
                    access.state = "ACTIVE"
                    access.version += 1
                }
            }
            audit(team, "BRAIN_KEY_DELIVERED", caller.principalId, brain.id)
            ok(JsonObject(emptyMap()))
        }
    }
    router.route("GET", "/v1/team/brains/{id}/key/wrap") { request ->
        synchronized(state) {
            val (caller, team) = teamOf(request)
            val brain = brainOf(team, request.path("id"))
            if (brain.access[caller.principalId]?.state != "ACTIVE") throw Refusal(403, "BRAIN_NOT_FOUND", "no access to the brain")
            val wrapped = brain.wraps[brain.epoch to caller.device.id] ?: throw Refusal(404, "KEY_WRAP_MISSING", "no key for this device yet")
            ok(BrainCurrentWrapWire.serializer(), BrainCurrentWrapWire(brain.id, brain.epoch, wrapped, 1, "NORMAL", "ORG_RECOVERY"))
        }
    }
    router.route("GET", "/v1/team/brains/{id}/peers") { request ->
        synchronized(state) {
            val (caller, team) = teamOf(request)
            val brain = brainOf(team, request.path("id"))
            if (brain.access[caller.principalId] == null) throw Refusal(403, "BRAIN_NOT_FOUND", "no access to the brain")
            val peers = brain.access.keys.flatMap { principal -> teamDevices(team, principal) }
                .map { BrainPeerWire(it.id, it.principalId!!, B64.encodeToString(it.ed25519)) }
            ok(BrainPeersWire.serializer(), BrainPeersWire(brain.id, peers))
        }
    }
    router.route("GET", "/v1/team/brains/directory/key/task") { request ->
        synchronized(state) {
            val (caller, team) = teamOf(request)
            val keys = team.keys
            val holds = keys.directoryWraps.containsKey(caller.device.id)
            val first = keys.directoryWraps.isEmpty() && team.member(caller.principalId)?.role == "OWNER"
            val targets = activeTeamDevices(team).filter { !keys.directoryWraps.containsKey(it.id) && (first || it.id != caller.device.id) }
            val task = if ((holds || first) && targets.isNotEmpty()) {
                DirectoryKeyTaskWire("directory-${keys.directoryEpoch}-${caller.device.id}", keys.directoryEpoch, team.member(caller.principalId)!!.version, targets.map { KeyTargetWire(it.id, B64.encodeToString(it.x25519)) })
            } else {
                null
            }
            ok(DirectoryKeyTaskEnvelopeWire.serializer(), DirectoryKeyTaskEnvelopeWire(task))
        }
    }
    router.route("POST", "/v1/team/brains/directory/key/commit") { request ->
        val body = request.json(DirectoryKeyCommitWire.serializer())
        synchronized(state) {
            val (caller, team) = teamOf(request)
            val keys = team.keys
            if (body.epoch != keys.directoryEpoch || body.taskId != "directory-${keys.directoryEpoch}-${caller.device.id}" ||
                body.expectedAuthorizationVersion != team.member(caller.principalId)!!.version
            ) {
                throw Refusal(409, "AUTHZ_VERSION_STALE", "the directory key task changed")
            }
            body.wraps.forEach { wrap ->
                if (activeTeamDevices(team).none { it.id == wrap.targetDeviceId }) throw Refusal(409, "KEY_WRAP_INVALID", "not a device of the team")
                keys.directoryWraps[wrap.targetDeviceId] = wrap.wrappedKey
            }
            ok(JsonObject(emptyMap()))
        }
    }
    router.route("PUT", "/v1/team/brains/{id}/directory-entry") { request ->
        val body = request.json(DirectoryEntryWire.serializer())
        synchronized(state) {
            val (caller, team) = teamOf(request)
            val brain = brainOf(team, request.path("id"))
            requireBrainManager(team, brain, caller.principalId)
            if (body.brainId != brain.id || body.directoryEpoch != team.keys.directoryEpoch) throw Refusal(409, "REQUEST_INVALID", "the entry is for another brain or directory key")
            val digest = java.security.MessageDigest.getInstance("SHA-256").digest(decode(body.ciphertext))
            if (!digest.contentEquals(decode(body.ciphertextSha256))) throw Refusal(400, "REQUEST_INVALID", "the entry does not match its hash")
            brain.directoryEntry = WIRE_JSON.encodeToJsonElement(DirectoryEntryWire.serializer(), body) as JsonObject
            ok(JsonObject(emptyMap()))
        }
    }
    router.route("GET", "/v1/team/brains/directory/entries") { request ->
        synchronized(state) {
            val (caller, team) = teamOf(request)
            val entries = team.keys.brains.values.filter { brain -> brain.access[caller.principalId]?.let { it.state != "REVOKED" } == true }
                .mapNotNull { it.directoryEntry }
                .map { WIRE_JSON.decodeFromJsonElement(DirectoryEntryWire.serializer(), it) }
            ok(DirectoryEntriesWire.serializer(), DirectoryEntriesWire(entries))
        }
    }
    router.route("GET", "/v1/team/member-private/key/task") { request ->
        synchronized(state) {
            val (caller, team) = teamOf(request)
            val task = memberTask(caller, team)
            team.keys.memberTasks[caller.principalId] = task
            ok(
                MemberKeyTaskEnvelopeWire.serializer(),
                MemberKeyTaskEnvelopeWire(
                    MemberKeyTaskWire(
                        task.taskId, task.organizationId.value, task.syncSpaceId.value, task.principalId.value, task.epoch, task.freshKeyRequired,
                        task.authorityDeviceId.value, task.expectedScopeVersion, task.expectedMembershipVersion, task.expectedDeviceAuthorizationVersion,
                        task.targets.map { KeyTargetWire(it.deviceId.value, B64.encodeToString(it.x25519PublicKey)) },
                    ),
                ),
            )
        }
    }
    router.route("POST", "/v1/team/member-private/key/commit") { request ->
        val body = request.json(MemberKeyCommitWire.serializer())
        synchronized(state) {
            val (caller, team) = teamOf(request)
            val task = team.keys.memberTasks[caller.principalId]?.takeIf { it.taskId == body.taskId && it.authorityDeviceId.value == caller.device.id }
                ?: throw Refusal(409, "KEY_WRAP_INVALID", "no such task for this device")
            if (body.expectedMembershipVersion != team.member(caller.principalId)!!.version || body.expectedDeviceAuthorizationVersion != caller.device.authorizationVersion) {
                throw Refusal(409, "AUTHZ_VERSION_STALE", "the membership or device changed")
            }
            val wraps = body.wraps.map { MemberPrivateKeyWrap(DeviceId(it.targetDeviceId), decode(it.wrappedKey), it.wrapAlgorithmVersion) }
            if (wraps.map { it.targetDeviceId }.toSet() != task.targets.map { it.deviceId }.toSet()) throw Refusal(409, "KEY_WRAP_INVALID", "the wraps are not for the task's targets")
            if (!verifies(caller.device.ed25519, MemberPrivateKeyDeliveryTranscript.commit(task, wraps), body.signature)) {
                throw Refusal(401, "SESSION_SIGNATURE_INVALID", "the delivery signature does not verify")
            }
            if (task.freshKeyRequired) team.keys.memberWraps.keys.removeIf { it.first == caller.principalId }
            team.keys.memberEpochs[caller.principalId] = task.epoch
            body.wraps.forEach { team.keys.memberWraps[caller.principalId to it.targetDeviceId] = it.wrappedKey }
            caller.space.scopes.getOrPut("MEMBER_PRIVATE" to caller.principalId) { mutableListOf() }.let { if (task.epoch !in it) it += task.epoch }
            team.keys.memberTasks.remove(caller.principalId)
            ok(JsonObject(emptyMap()))
        }
    }
    router.route("GET", "/v1/team/member-private/key/wrap") { request ->
        synchronized(state) {
            val (caller, team) = teamOf(request)
            val wrapped = team.keys.memberWraps[caller.principalId to caller.device.id] ?: throw Refusal(404, "KEY_WRAP_MISSING", "no member-private key for this device yet")
            ok(MemberCurrentWrapWire.serializer(), MemberCurrentWrapWire(caller.principalId, team.keys.memberEpochs.getValue(caller.principalId), wrapped, 1))
        }
    }
    router.route("GET", "/v1/team/member-private/peers") { request ->
        synchronized(state) {
            val (caller, team) = teamOf(request)
            val peers = teamDevices(team, caller.principalId).filter { it.authorizationState == "ALLOWED" }.map {
                MemberPeerWire(it.id, B64.encodeToString(it.ed25519), caller.principalId, it.chatPresentationVersion, team.keys.memberWraps.containsKey(caller.principalId to it.id))
            }
            ok(MemberPeersWire.serializer(), MemberPeersWire(caller.principalId, peers))
        }
    }
    router.route("GET", "/v1/team/recovery-authority/assignments/{principalId}") { request ->
        synchronized(state) {
            val (caller, team) = teamOf(request)
            requireTeamAdmin(team, caller.principalId)
            val target = request.path("principalId")
            ok(AssignmentWire.serializer(), AssignmentWire(target, target in recoveryAuthorities(team)))
        }
    }
    router.route("POST", "/v1/team/recovery-authority/assignments/{principalId}") { request ->
        synchronized(state) { ok(RecoveryMutationWire.serializer(), changeRecoveryAuthority(request, grant = true)) }
    }
    router.route("DELETE", "/v1/team/recovery-authority/assignments/{principalId}") { request ->
        synchronized(state) { ok(RecoveryMutationWire.serializer(), changeRecoveryAuthority(request, grant = false)) }
    }
    router.route("GET", "/v1/team/recovery-authority/task") { request ->
        synchronized(state) {
            val (caller, team) = teamOf(request)
            val task = recoveryTask(caller, team)?.also { team.keys.recoveryTasks[caller.device.id] = it }
            ok(
                RecoveryTaskEnvelopeWire.serializer(),
                RecoveryTaskEnvelopeWire(
                    task?.let {
                        RecoveryTaskWire(
                            it.taskId, it.organizationId, it.recoveryKeyVersion, B64.encodeToString(it.recoveryKeyId), it.authorityPrincipalId, it.authorityDeviceId.value,
                            it.expectedPolicyVersion, it.expectedMembershipVersion, it.expectedDeviceAuthorizationVersion,
                            it.targets.map { target -> KeyTargetWire(target.deviceId.value, B64.encodeToString(target.x25519PublicKey)) },
                        )
                    },
                ),
            )
        }
    }
    router.route("POST", "/v1/team/recovery-authority/commit") { request ->
        val body = request.json(RecoveryCommitWire.serializer())
        synchronized(state) {
            val (caller, team) = teamOf(request)
            val task = team.keys.recoveryTasks[caller.device.id]?.takeIf { it.taskId == body.taskId } ?: throw Refusal(409, "KEY_WRAP_INVALID", "no such task for this device")
            if (body.expectedPolicyVersion != team.keys.recoveryPolicyVersion || body.expectedMembershipVersion != team.member(caller.principalId)!!.version ||
                body.expectedDeviceAuthorizationVersion != caller.device.authorizationVersion
            ) {
                throw Refusal(409, "AUTHZ_VERSION_STALE", "the recovery authority changed")
            }
            val wraps = body.wraps.map { RecoveryAuthorityDeviceWrap(DeviceId(it.targetDeviceId), decode(it.wrappedRecoveryCapability), it.wrapAlgorithmVersion) }
            if (wraps.map { it.targetDeviceId }.toSet() != task.targets.map { it.deviceId }.toSet()) throw Refusal(409, "KEY_WRAP_INVALID", "the wraps are not for the task's targets")
            if (!verifies(caller.device.ed25519, RecoveryAuthorityDeliveryTranscript.commit(task, wraps), body.signature)) {
                throw Refusal(401, "SESSION_SIGNATURE_INVALID", "the delivery signature does not verify")
            }
            body.wraps.forEach { team.keys.recoveryWraps[it.targetDeviceId] = it.wrappedRecoveryCapability }
            team.keys.recoveryTasks.remove(caller.device.id)
            audit(team, "RECOVERY_AUTHORITY_DELIVERED", caller.principalId, team.organizationId)
            ok(JsonObject(emptyMap()))
        }
    }
    router.route("GET", "/v1/team/recovery-authority/wrap") { request ->
        synchronized(state) {
            val (caller, team) = teamOf(request)
            val wrapped = team.keys.recoveryWraps[caller.device.id] ?: throw Refusal(404, "KEY_WRAP_MISSING", "no recovery capability for this device")
            ok(
                RecoveryCurrentWrapWire.serializer(),
                RecoveryCurrentWrapWire(team.organizationId, team.recoveryKeyVersion ?: 1, team.recoveryKeyId ?: "", wrapped, 1),
            )
        }
    }
    // Screened brains and break-glass access need a screen recovery authority this stand-in does not run.
    listOf("POST" to "/v1/team/brains/screened", "POST" to "/v1/team/brains/{id}/screened-access/{memberId}").forEach { (method, path) ->
        router.route(method, path) { _ -> throw Refusal(404, "NOT_FOUND", "screened brains are not served by this stand-in") }
    }
}

private fun ControlPlaneStandIn.teamOf(request: StandInRequest): Pair<DeviceCaller, Team> {
    val caller = requireDeviceCaller(request)
    val team = caller.team ?: throw Refusal(403, "TOKEN_INVALID", "not a team device")
    if (caller.device.authorizationState != "ALLOWED") throw Refusal(403, "DEVICE_NOT_APPROVED", "the device is not allowed")
    return caller to team
}

private fun brainOf(team: Team, id: String): TeamBrain = team.keys.brains[id] ?: throw Refusal(404, "BRAIN_NOT_FOUND", "no such brain")

private fun requireBrainManager(team: Team, brain: TeamBrain, principalId: String) {
    val role = team.member(principalId)?.role
    if (brain.access[principalId]?.role != "MANAGER" && role != "OWNER" && role != "ADMIN") throw Refusal(403, "ROLE_FORBIDDEN", "only a manager may do this")
}

private fun ControlPlaneStandIn.teamDevices(team: Team, principalId: String): List<Device> =
    state.devices.values.filter { it.organizationId == team.organizationId && it.principalId == principalId && it.standing == null }

private fun ControlPlaneStandIn.activeTeamDevices(team: Team): List<Device> =
    state.devices.values.filter { it.organizationId == team.organizationId && it.authorizationState == "ALLOWED" && it.standing == null && team.member(it.principalId!!)?.state == "ACTIVE" }

private fun summary(brain: TeamBrain, access: BrainAccess, caller: DeviceCaller) = BrainSummaryWire(
    brainId = brain.id,
    lifecycle = brain.lifecycle,
    desiredRole = access.role,
    effectiveRole = access.role.takeIf { access.state == "ACTIVE" },
    accessState = access.state,
    brainAuthorizationVersion = brain.authorizationVersion,
    accessAuthorizationVersion = access.version,
    mode = "NORMAL",
    restricted = false,
    keyDeliveryPending = !brain.wraps.containsKey(brain.epoch to caller.device.id),
    keyState = when {
        brain.wraps.keys.none { it.first == brain.epoch } && brain.epoch > 1 -> "ROTATION_REQUIRED"
        brain.wraps.containsKey(brain.epoch to caller.device.id) -> "ACTIVE"
        else -> "PENDING_KEY_DELIVERY"
    },
    keyEpoch = brain.epoch,
)

/**
 * The brain key task for the calling device: it holds the current key (or, with no holder yet, it
 * may mint one as a manager) and some device of a member with access lacks it.
 */
private fun ControlPlaneStandIn.brainKeyTask(caller: DeviceCaller, team: Team, brain: TeamBrain): BrainKeyDeliveryTask? {
    val access = brain.access[caller.principalId] ?: return null
    val holders = brain.wraps.keys.filter { it.first == brain.epoch }.map { it.second }
    val holds = caller.device.id in holders
    val fresh = holders.isEmpty() && access.role == "MANAGER"
    if (!holds && !fresh) return null
    val recoveryKey = team.recoveryPublicKey ?: return null
    val targets = brain.access.values.filter { it.state != "REVOKED" }
        .flatMap { teamDevices(team, it.principalId) }
        .filter { it.authorizationState == "ALLOWED" && (fresh || it.id !in holders) }
    if (targets.isEmpty()) return null
    val existing = brain.task?.takeIf { it.authorityDeviceId.value == caller.device.id && it.epoch == brain.epoch && it.targets.map { t -> t.deviceId.value }.toSet() == targets.map { d -> d.id }.toSet() }
    if (existing != null) return existing
    return BrainKeyDeliveryTask(
        taskId = state.newId(),
        organizationId = team.organizationId,
        syncSpaceId = team.syncSpaceId,
        brainId = BrainId(brain.id),
        epoch = brain.epoch,
        authorityPrincipalId = caller.principalId,
        authorityDeviceId = DeviceId(caller.device.id),
        expectedScopeVersion = brain.scopeVersion,
        expectedMembershipVersion = team.member(caller.principalId)!!.version,
        expectedAccessVersion = access.version,
        expectedDeviceAuthorizationVersion = caller.device.authorizationVersion,
        freshKeyRequired = fresh,
        targets = targets.map { BrainKeyDeliveryTarget(DeviceId(it.id), it.x25519) },
        recovery = BrainRecoveryRecipient(Base64.getUrlDecoder().decode(recoveryKey), team.recoveryKeyVersion ?: 1, Base64.getUrlDecoder().decode(team.recoveryKeyId ?: "")),
        mode = TeamBrainMode.NORMAL,
        recoveryDomain = "ORG_RECOVERY",
    ).also { brain.task = it }
}

private fun brainTaskWire(task: BrainKeyDeliveryTask, team: Team) = BrainKeyTaskWire(
    task.taskId, task.organizationId, team.syncSpaceId, task.brainId.value, task.epoch, task.authorityPrincipalId, task.authorityDeviceId.value,
    task.expectedScopeVersion, task.expectedMembershipVersion, task.expectedAccessVersion, task.expectedDeviceAuthorizationVersion, task.freshKeyRequired,
    task.targets.map { KeyTargetWire(it.deviceId.value, B64.encodeToString(it.x25519PublicKey)) },
    RecoveryRecipientWire(B64.encodeToString(task.recovery.publicKey), task.recovery.keyVersion, B64.encodeToString(task.recovery.keyId)),
    "NORMAL", task.recoveryDomain,
)

/**
 * The member-private key task for the calling device: with no key yet the device mints one for
 * all the member's allowed devices; a holder wraps it for those that lack it.
 */
private fun ControlPlaneStandIn.memberTask(caller: DeviceCaller, team: Team): MemberPrivateKeyDeliveryTask {
    val keys = team.keys
    val principal = caller.principalId
    val devices = teamDevices(team, principal).filter { it.authorizationState == "ALLOWED" }
    val holders = keys.memberWraps.keys.filter { it.first == principal }.map { it.second }
    val fresh = holders.isEmpty()
    val epoch = keys.memberEpochs[principal]?.let { if (fresh) it + 1 else it } ?: 1
    val targets = if (fresh) devices else devices.filter { it.id !in holders }
    val scopeVersion = caller.space.scopes["MEMBER_PRIVATE" to principal]?.size?.toLong() ?: 0L
    return MemberPrivateKeyDeliveryTask(
        taskId = keys.memberTasks[principal]?.takeIf { it.authorityDeviceId.value == caller.device.id && it.targets.size == targets.size }?.taskId ?: state.newId(),
        organizationId = OrganizationId(team.organizationId),
        syncSpaceId = SyncSpaceId(team.syncSpaceId),
        principalId = PrincipalId(principal),
        epoch = epoch,
        freshKeyRequired = fresh,
        authorityDeviceId = DeviceId(caller.device.id),
        expectedScopeVersion = scopeVersion,
        expectedMembershipVersion = team.member(principal)!!.version,
        expectedDeviceAuthorizationVersion = caller.device.authorizationVersion,
        targets = targets.map { MemberPrivateKeyDeliveryTarget(DeviceId(it.id), it.x25519) },
    )
}

/** The owner and the members granted the recovery authority. */
private fun recoveryAuthorities(team: Team): Set<String> =
    team.keys.recoveryAuthorities + team.members.values.filter { it.role == "OWNER" }.map { it.principalId }

private fun ControlPlaneStandIn.changeRecoveryAuthority(request: StandInRequest, grant: Boolean): RecoveryMutationWire {
    val (caller, team) = teamOf(request)
    val actor = team.member(caller.principalId)!!
    val target = team.member(request.path("principalId"))
    return when {
        actor.role != "OWNER" && actor.role != "ADMIN" -> RecoveryMutationWire(false, reason = "ACTOR_NOT_AUTHORIZED")
        target == null || target.state != "ACTIVE" -> RecoveryMutationWire(false, reason = "TARGET_NOT_ACTIVE")
        actor.role == "ADMIN" && target.principalId == actor.principalId && grant -> RecoveryMutationWire(false, reason = "ADMIN_SELF_GRANT_DENIED")
        target.role == "OWNER" -> RecoveryMutationWire(false, reason = "AUTHORITY_INVALID")
        team.recoveryPublicKey == null -> RecoveryMutationWire(false, reason = "ORG_POLICY_MISSING")
        else -> {
            val changed = if (grant) team.keys.recoveryAuthorities.add(target.principalId) else team.keys.recoveryAuthorities.remove(target.principalId)
            if (changed) {
                team.keys.recoveryPolicyVersion += 1
                if (!grant) teamDevices(team, target.principalId).forEach { team.keys.recoveryWraps.remove(it.id) }
                audit(team, if (grant) "RECOVERY_AUTHORITY_GRANTED" else "RECOVERY_AUTHORITY_REVOKED", actor.principalId, target.principalId)
            }
            RecoveryMutationWire(true, changed, changed)
        }
    }
}

/**
 * The recovery delivery task for the calling device: it holds the capability (a wrap, or it is
 * the device that made the recovery key at setup) and allowed devices of recovery authorities
 * lack it.
 */
private fun ControlPlaneStandIn.recoveryTask(caller: DeviceCaller, team: Team): RecoveryAuthorityDeliveryTask? {
    val keys = team.keys
    val authorities = recoveryAuthorities(team)
    if (caller.principalId !in authorities) return null
    val holds = keys.recoveryWraps.containsKey(caller.device.id) || caller.device.id == team.bootstrapDeviceId
    if (!holds || team.recoveryKeyId == null) return null
    val targets = authorities.flatMap { teamDevices(team, it) }
        .filter { it.authorizationState == "ALLOWED" && it.id != caller.device.id && it.id != team.bootstrapDeviceId && !keys.recoveryWraps.containsKey(it.id) }
    if (targets.isEmpty()) return null
    return RecoveryAuthorityDeliveryTask(
        state.newId(), team.organizationId, team.recoveryKeyVersion ?: 1, Base64.getUrlDecoder().decode(team.recoveryKeyId), caller.principalId,
        DeviceId(caller.device.id), keys.recoveryPolicyVersion, team.member(caller.principalId)!!.version, caller.device.authorizationVersion,
        targets.map { RecoveryAuthorityTarget(DeviceId(it.id), it.x25519) },
    )
}

private fun decode(value: String): ByteArray =
    runCatching { Base64.getUrlDecoder().decode(value) }.getOrNull() ?: throw Refusal(400, "REQUEST_INVALID", "not URL-safe base64")
