// Part of the control-plane stand-in (see ControlPlaneStandIn.kt): teams. A team comes into being
// the way a team purchase would make it, by an in-process call ([ControlPlaneStandIn.createTeam]),
// waiting for its owner's setup: the owner's device bootstrap (a signed challenge for a setup
// capability) and the recovery key upload make it READY. Membership discovery and invitation
// claims, team device registration by a signed challenge (a principal's first device is allowed,
// later ones wait for SAS approval from one already allowed), team sessions (control token) and
// sync capabilities, the workspace lifecycle and leaving, the admin routes (overview, members,
// invitations, roles, removal, devices, audit) and the AI policy. A team's entitlement is not
// active until [ControlPlaneStandIn.markTeamPaid]: until then there is no team sync, no team AI
// and no commercial change (invitations).
package com.dordatro.stubs.controlplane

import com.dordatro.desktop.core.auth.team.TeamChallengeTranscript
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Every route here does its state work inside synchronized(state). Challenge routes store a
 * Challenge with a 32-byte nonce and a 300-second expiry. The matching commit or exchange route
 * passes the signed answer through consumeTeamProof, which checks the audience, user, space,
 * device and nonce. It then verifies the signature over TeamChallengeTranscript, requires the
 * client timestamp within 300 seconds of now, and marks the challenge used. Issued tokens carry
 * the membership and device versions ("mver", "dver"); teamCaller and teamSyncCaller refuse with
 * AUTHZ_VERSION_STALE once a claim, leave, removal, role change, approval or device action has
 * raised either version. audit appends events in a chain, each hashing the previous event's hash
 * with its type, actor, target and time.
 */
internal const val AUDIENCE_TEAM_REGISTER = "dordatro-team-register-v1"
internal const val AUDIENCE_TEAM_SETUP = "dordatro-team-setup-v1"
private const val TEAM_CHALLENGE_SECONDS = 300L
private const val INVITATION_DAYS = 14L

internal class TeamMember(val principalId: String, val userId: String, var role: String, var state: String) {
    var version: Long = 1
    val memberId: String = principalId
}

internal class Invitation(
    val id: String,
    val email: String,
    val role: String,
    val clientRequestId: String,
    val createdAt: Instant,
    val expiresAt: Instant,
) {
    var status: String = "PENDING"
}

internal class AiPolicy {
    var version: Long = 1
    var mode: String = "ALLOWED"
    var residualCheckEnabled: Boolean = false
    var memberDefaultCapTokens: Long? = null
    val enabled: Boolean get() = mode != "DISABLED"
}

internal class AuditEvent(val id: String, val type: String, val severity: String, val at: Instant, val actor: String?, val target: String?, val chainHash: String)

internal class Team(
    val organizationId: String,
    val providerOrganizationRef: String,
    val syncSpaceId: String,
    val name: String,
    val seats: Int,
) {
    var paidThrough: Instant? = null

    /** PROVISIONING until the owner's setup finishes, then READY. */
    var organizationState: String = "PROVISIONING"
    var bootstrapDeviceId: String? = null
    var recoveryPublicKey: String? = null
    var recoveryKeyVersion: Long? = null
    var recoveryKeyId: String? = null

    /** Members by user id. */
    val members = linkedMapOf<String, TeamMember>()
    val invitations = linkedMapOf<String, Invitation>()
    val caps = mutableMapOf<String, Long>()
    val requests = mutableMapOf<String, Int>()
    val aiPolicy = AiPolicy()
    val keys = TeamKeys()
    val audit = mutableListOf<AuditEvent>()

    fun member(principalId: String): TeamMember? = members.values.firstOrNull { it.principalId == principalId }
}

@Serializable
private class TeamChallengeWire(
    val challengeId: String,
    val nonce: String,
    val audience: String,
    val principalId: String,
    val organizationId: String,
    val syncSpaceId: String,
    val deviceId: String,
)

@Serializable
private class TeamDeviceRequestWire(val deviceId: String)

@Serializable
private class TeamRegisterChallengeWire(
    val deviceId: String,
    val x25519PublicKey: String,
    val ed25519PublicKey: String,
    val displayName: String,
    val platform: String,
)

@Serializable
private class TeamProofWire(
    val challengeId: String,
    val deviceId: String,
    val syncSpaceId: String,
    val nonce: String,
    val clientTimestampMillis: Long,
    val signature: String,
)

@Serializable
private class ParticipationWire(
    val deviceId: String,
    val syncSpaceId: String,
    val enrollmentState: String,
    val authorizationState: String,
    val authorizationVersion: Long,
    val globalState: String,
    val participationOutcome: String,
    val enrollmentId: String? = null,
    val enrollmentNonce: String? = null,
    val enrollmentExpiresAt: String? = null,
)

@Serializable
private class SetupCapabilityWire(val setupCapability: String, val expiresInSeconds: Long)

@Serializable
private class RecoverySetupRequestWire(val recoveryPublicKey: String, val recoveryKeyVersion: Long, val recoveryKeyId: String, val acknowledgedDisclosure: Boolean)

@Serializable
private class RecoverySetupWire(val organizationId: String, val provisioningState: String, val recoveryKeyVersion: Long)

@Serializable
private class MembershipWire(
    val organizationId: String,
    val providerOrganizationRef: String,
    val syncSpaceId: String,
    val principalId: String,
    val role: String,
    val membershipState: String,
    val membershipVersion: Long,
    val organizationState: String,
    val entitlementStatus: String,
    val displayName: String? = null,
)

@Serializable
private class DiscoveryWire(val providerEnvironment: String, val memberships: List<MembershipWire>)

@Serializable
private class SessionChallengeRequestWire(val deviceId: String, val syncSpaceId: String)

@Serializable
private class SessionChallengeWire(val challengeId: String, val nonce: String, val audience: String, val principalId: String)

@Serializable
private class ExchangeWire(val teamControlToken: String, val expiresInSeconds: Long, val membershipVersion: Long, val deviceAuthorizationVersion: Long)

@Serializable
private class TeamCapabilityWire(val capability: String, val expiresInSeconds: Long, val protocolVersion: Long)

@Serializable
private class LifecycleRowWire(
    val organizationId: String,
    val syncSpaceId: String,
    val principalId: String,
    val membershipState: String,
    val membershipVersion: Long,
    val deviceAuthorizationState: String,
    val deviceAuthorizationVersion: Long,
    val entitlementStatus: String,
    val commercialPolicyVersion: Long,
    val providerCleanupStatus: String? = null,
)

@Serializable
private class LifecycleWire(val workspaces: List<LifecycleRowWire>)

@Serializable
private class LeaveRequestWire(val expectedMembershipVersion: Long)

@Serializable
private class LeaveWire(
    val ok: Boolean,
    val outcome: String? = null,
    val reason: String? = null,
    val membershipState: String? = null,
    val membershipVersion: Long = -1,
    val providerCleanupStatus: String? = null,
)

@Serializable
private class SeatsWire(val total: Long, val active: Long, val reserved: Long, val available: Long)

@Serializable
private class OverviewWire(val organizationState: String, val billingState: String, val role: String, val memberCount: Long, val seats: SeatsWire, val revocationEnabled: Boolean)

@Serializable
private class MemberSeatsWire(val limit: Int, val used: Int, val reserved: Int)

@Serializable
private class MemberWire(
    val memberId: String,
    val membershipVersion: Long,
    val principalId: String,
    val verifiedEmail: String,
    val role: String,
    val effectiveState: String,
    val providerStatus: String,
    val deviceCount: Int,
    val seatConsumption: String,
)

@Serializable
private class MembersWire(val seats: MemberSeatsWire, val members: List<MemberWire>, val nextBefore: String? = null)

@Serializable
private class CreateInvitationWire(val email: String, val role: String, val clientRequestId: String)

@Serializable
private class InvitationCreatedWire(val invitationId: String, val status: String, val email: String, val role: String, val expiresAt: String, val seats: MemberSeatsWire)

@Serializable
private class InvitationWire(val invitationId: String, val email: String, val role: String, val status: String, val providerStatus: String, val createdAt: String, val expiresAt: String)

@Serializable
private class InvitationsWire(val invitations: List<InvitationWire>, val nextBefore: String? = null)

@Serializable
private class InvitationRevokedWire(val invitationId: String, val status: String, val changed: Boolean)

@Serializable
private class RoleChangeWire(val desiredRole: String, val expectedMembershipVersion: Long)

@Serializable
private class RoleChangedWire(val memberId: String, val role: String, val membershipVersion: Long)

@Serializable
private class RemoveWire(val expectedMembershipVersion: Long)

@Serializable
private class RemovalWire(val ok: Boolean, val reason: String? = null, val membershipState: String? = null, val membershipVersion: Long? = null)

@Serializable
private class AuditEventWire(val eventId: String, val eventType: String, val severity: String, val occurredAt: String, val actorPrincipalId: String? = null, val targetRef: String? = null, val chainHash: String)

@Serializable
private class AuditPageWire(val events: List<AuditEventWire>, val nextBefore: String? = null)

@Serializable
private class TeamDeviceWire(
    val deviceId: String,
    val authorizationState: String,
    val authorizationVersion: Long,
    val enrollmentState: String,
    val globalState: String,
    val ownerPrincipalId: String? = null,
    val isSelf: Boolean,
    val enrollmentId: String? = null,
    val displayName: String? = null,
    val x25519PublicKey: String? = null,
    val ed25519PublicKey: String? = null,
)

@Serializable
private class TeamDevicesWire(val role: String, val devices: List<TeamDeviceWire>)

@Serializable
private class DeviceChangeWire(val expectedAuthorizationVersion: Long, val expectedX25519PublicKey: String? = null, val expectedEd25519PublicKey: String? = null)

@Serializable
private class DeviceChangedWire(val deviceId: String, val authorizationState: String, val authorizationVersion: Long)

@Serializable
private class StateWire(val state: String)

@Serializable
private class TeamEnrollmentTargetWire(val deviceId: String, val displayName: String, val platform: String, val x25519PublicKey: String, val ed25519PublicKey: String)

@Serializable
private class TeamEnrollmentWire(val state: String, val nonce: String? = null, val targetDevice: TeamEnrollmentTargetWire? = null)

@Serializable
private class SignatureWire(val signature: String)

@Serializable
private class PolicyWire(val policyVersion: Long, val mode: String, val residualCheckEnabled: Boolean, val upstreamLabel: String? = null, val memberDefaultCapTokens: Long? = null)

@Serializable
private class PolicyUpdateWire(val expectedPolicyVersion: Long, val mode: String, val residualCheckEnabled: Boolean, val memberDefaultCapTokens: Long? = null)

/**
 * Makes a team for [ownerEmail] as a team purchase would, waiting for the owner's setup, with
 * [seats] seats and its entitlement not active. Returns the organization id. Not reachable over
 * HTTP.
 */
fun ControlPlaneStandIn.createTeam(ownerEmail: String, name: String, seats: Int = 5): String = synchronized(state) {
    val owner = state.user(ownerEmail)
    val team = Team(state.newId(), "org_" + state.newId().replace("-", ""), state.newId(), name, seats)
    team.members[owner.id] = TeamMember(state.newId(), owner.id, "OWNER", "PRE_PROVISIONING")
    state.teams[team.organizationId] = team
    state.spaces[team.syncSpaceId] = SyncSpace(team.syncSpaceId, "TEAM")
    team.organizationId
}

internal fun ControlPlaneStandIn.teamOfProviderRef(ref: String): Team? = state.teams.values.firstOrNull { it.providerOrganizationRef == ref }

internal fun ControlPlaneStandIn.teamPaid(team: Team): Boolean = team.paidThrough?.isAfter(now()) == true

private fun ControlPlaneStandIn.entitlementStatus(team: Team): String = when {
    teamPaid(team) -> "ACTIVE"
    team.paidThrough != null -> "EXPIRED"
    else -> "PENDING"
}

internal fun requireTeamAdmin(team: Team, principalId: String) {
    val role = team.member(principalId)?.role
    if (role != "OWNER" && role != "ADMIN") throw Refusal(403, "ROLE_FORBIDDEN", "only an owner or admin may do this")
}

/** The caller of a route authorized by a team control token. */
internal fun ControlPlaneStandIn.teamCaller(claims: StandInTokens.Claims): DeviceCaller {
    val team = state.teams[claims.require("org")] ?: throw Refusal(401, "TOKEN_INVALID", "unknown team")
    val device = state.devices[claims.require("sub")] ?: throw Refusal(401, "TOKEN_INVALID", "unknown device")
    val member = team.member(claims.require("pid")) ?: throw Refusal(403, "DEVICE_NOT_APPROVED", "not a member")
    if (device.organizationId != team.organizationId || device.principalId != member.principalId) throw Refusal(401, "TOKEN_INVALID", "not this team's device")
    if (device.standing != null) throw Refusal(403, "DEVICE_REVOKED", "the device was revoked")
    if (member.state != "ACTIVE" && member.state != "JOINING") throw Refusal(403, "DEVICE_NOT_APPROVED", "the membership is not active")
    if (claims.long("mver") != member.version || claims.long("dver") != device.authorizationVersion) {
        throw Refusal(401, "AUTHZ_VERSION_STALE", "membership or device changed since the token was issued")
    }
    return DeviceCaller(device, state.space(team.syncSpaceId), member.principalId, team)
}

internal fun ControlPlaneStandIn.teamSyncCaller(claims: StandInTokens.Claims, device: Device, space: SyncSpace): DeviceCaller {
    val team = state.teams.values.firstOrNull { it.syncSpaceId == space.id } ?: throw Refusal(401, "SYNC_CAPABILITY_INVALID", "unknown team space")
    val member = team.member(claims.require("principal")) ?: throw Refusal(403, "DEVICE_NOT_APPROVED", "not a member")
    if (device.organizationId != team.organizationId || device.principalId != member.principalId) throw Refusal(401, "SYNC_CAPABILITY_INVALID", "not this team's device")
    if (device.authorizationState != "ALLOWED" || member.state != "ACTIVE") throw Refusal(403, "DEVICE_NOT_APPROVED", "the device or membership is not active")
    if (claims.long("mver") != member.version || claims.long("dver") != device.authorizationVersion) throw Refusal(401, "AUTHZ_VERSION_STALE", "authorization changed")
    if (!teamPaid(team)) throw Refusal(403, "ENTITLEMENT_INACTIVE", "the team's entitlement is not active")
    return DeviceCaller(device, space, member.principalId, team)
}

/** Team key scopes: a member's private stream is its own; brains are shared within the team. */
internal fun ControlPlaneStandIn.teamScopeVisible(caller: DeviceCaller, kind: String, id: String): Boolean = when (kind) {
    "MEMBER_PRIVATE" -> id == caller.principalId
    "BRAIN" -> caller.team?.keys?.brains?.get(id)?.access?.get(caller.principalId)?.let { it.state != "REVOKED" } == true
    else -> false
}

/** The team a sign-in bearer acts for: its organization claim, else the one team of the user. */
private fun ControlPlaneStandIn.teamForUser(request: StandInRequest): Pair<User, Team> {
    val user = requireUser(request)
    val claims = tokens.verify(request.bearer(), AUDIENCE_USER)!!
    val team = claims.string("org_id")?.let { teamOfProviderRef(it) }
        ?: state.teams.values.filter { it.members.containsKey(user.id) }.singleOrNull()
        ?: throw Refusal(404, "NOT_FOUND", "no team for this sign-in")
    if (!team.members.containsKey(user.id)) throw Refusal(403, "DEVICE_NOT_APPROVED", "not a member of the team")
    return user to team
}

internal fun ControlPlaneStandIn.teamRoutes(router: Router) {
    router.route("GET", "/v1/team/memberships") { request ->
        synchronized(state) {
            val user = requireUser(request)
            val rows = state.teams.values.mapNotNull { team ->
                team.members[user.id]?.let { member ->
                    MembershipWire(
                        team.organizationId, team.providerOrganizationRef, team.syncSpaceId, member.principalId, member.role,
                        member.state, member.version, team.organizationState, entitlementStatus(team), team.name,
                    )
                }
            }
            ok(DiscoveryWire.serializer(), DiscoveryWire(PROVIDER_ENVIRONMENT, rows))
        }
    }
    router.route("POST", "/v1/team/memberships/claim") { request ->
        synchronized(state) {
            val user = requireUser(request)
            var accepted = 0
            state.teams.values.forEach { team ->
                team.invitations.values.filter { it.email == user.email && it.status == "PENDING" && it.expiresAt.isAfter(now()) }.forEach { invitation ->
                    invitation.status = "ACCEPTED"
                    val member = team.members.getOrPut(user.id) { TeamMember(state.newId(), user.id, invitation.role, "ACTIVE") }
                    member.state = "ACTIVE"
                    member.version += 1
                    audit(team, "INVITATION_ACCEPTED", member.principalId, invitation.id)
                    accepted += 1
                }
            }
            ok(buildJsonObject { put("accepted", accepted) })
        }
    }
    router.route("GET", "/v1/team/workspaces/lifecycle") { request ->
        synchronized(state) {
            val user = requireUser(request)
            val device = state.devices[request.query["deviceId"].orEmpty()]
            val rows = state.teams.values.mapNotNull { team ->
                team.members[user.id]?.let { member ->
                    val own = device?.takeIf { it.organizationId == team.organizationId && it.principalId == member.principalId }
                    LifecycleRowWire(
                        team.organizationId, team.syncSpaceId, member.principalId, member.state, member.version,
                        own?.authorizationState ?: "NOT_REGISTERED", own?.authorizationVersion ?: 0,
                        entitlementStatus(team), 1, if (member.state == "REMOVED") "COMPLETE" else null,
                    )
                }
            }
            ok(LifecycleWire.serializer(), LifecycleWire(rows))
        }
    }
    router.route("POST", "/v1/team/workspaces/leave") { request ->
        val body = request.json(LeaveRequestWire.serializer())
        synchronized(state) {
            val caller = requireDeviceCaller(request)
            val team = caller.team ?: throw Refusal(403, "TOKEN_INVALID", "not a team device")
            val member = team.member(caller.principalId)!!
            if (member.role == "OWNER") return@synchronized ok(LeaveWire.serializer(), LeaveWire(false, reason = "TARGET_IS_OWNER"))
            if (member.version != body.expectedMembershipVersion) return@synchronized ok(LeaveWire.serializer(), LeaveWire(false, reason = "VERSION_CONFLICT"))
            member.state = "REMOVED"
            member.version += 1
            state.devices.values.filter { it.organizationId == team.organizationId && it.principalId == member.principalId }.forEach { it.authorizationState = "LEFT"; it.authorizationVersion += 1 }
            audit(team, "MEMBER_LEFT", member.principalId, member.principalId)
            ok(LeaveWire.serializer(), LeaveWire(true, "REMOVED", null, "REMOVED", member.version, "COMPLETE"))
        }
    }
    router.route("POST", "/v1/team/device/register/challenge") { request ->
        val body = request.json(TeamRegisterChallengeWire.serializer())
        synchronized(state) {
            val (user, team) = teamForUser(request)
            val member = team.members.getValue(user.id)
            if (member.state == "REMOVED") throw Refusal(403, "DEVICE_NOT_APPROVED", "the membership was removed")
            requireUuid(body.deviceId)
            val ed25519 = key(body.ed25519PublicKey)
            state.devices[body.deviceId]?.let { known ->
                if (!known.ed25519.contentEquals(ed25519)) throw Refusal(409, "DEVICE_KEY_MISMATCH", "this device id has other keys")
                if (known.organizationId != null && known.organizationId != team.organizationId) throw Refusal(409, "DEVICE_STATE_INVALID", "the device belongs to another team")
            }
            val challenge = Challenge(
                state.newId(), StandInTokens.randomBytes(32), AUDIENCE_TEAM_REGISTER, body.deviceId, now().plusSeconds(TEAM_CHALLENGE_SECONDS), user.id,
                displayName = body.displayName.trim(), platform = body.platform, x25519 = key(body.x25519PublicKey), ed25519 = ed25519, syncSpaceId = team.syncSpaceId,
            )
            state.challenges[challenge.id] = challenge
            ok(TeamChallengeWire.serializer(), teamChallengeWire(challenge, member, team))
        }
    }
    router.route("POST", "/v1/team/device/register/commit") { request ->
        val body = request.json(TeamProofWire.serializer())
        synchronized(state) {
            val (user, team) = teamForUser(request)
            val member = team.members.getValue(user.id)
            val challenge = consumeTeamProof(body, AUDIENCE_TEAM_REGISTER, user.id, member, team, null)
            val existing = state.devices[challenge.deviceId]
            val created = existing?.organizationId == null
            val device = existing ?: Device(challenge.deviceId, challenge.displayName, challenge.platform, challenge.x25519!!, challenge.ed25519!!, now())
                .also { state.devices[it.id] = it }
            var enrollment: Enrollment? = null
            if (created) {
                device.organizationId = team.organizationId
                device.principalId = member.principalId
                val allowedPeers = state.devices.values.filter { it.id != device.id && it.organizationId == team.organizationId && it.principalId == member.principalId && it.authorizationState == "ALLOWED" }
                if (allowedPeers.isEmpty()) {
                    // A principal's first device needs no other device's approval.
                    device.authorizationState = "ALLOWED"
                    device.teamState = "ACTIVE"
                } else {
                    device.authorizationState = "PENDING"
                    enrollment = Enrollment(state.newId(), device.id, team.syncSpaceId, StandInTokens.randomBytes(32), now().plusSeconds(900), "PENDING_VERIFICATION")
                    state.space(team.syncSpaceId).enrollments[enrollment.id] = enrollment
                    device.teamState = "PENDING_VERIFICATION"
                    device.teamEnrollmentId = enrollment.id
                }
                audit(team, "DEVICE_REGISTERED", member.principalId, device.id)
            } else {
                enrollment = device.teamEnrollmentId?.let { state.space(team.syncSpaceId).enrollments[it] }?.takeIf { it.state.startsWith("PENDING") }
            }
            ok(
                ParticipationWire.serializer(),
                ParticipationWire(
                    device.id, team.syncSpaceId, device.teamState ?: "NONE", device.authorizationState, device.authorizationVersion,
                    if (device.standing == null) "ACTIVE" else "REVOKED", if (created) "CREATED" else "EXISTING",
                    enrollment?.id, enrollment?.let { B64.encodeToString(it.nonce) }, enrollment?.expiresAt?.toString(),
                ),
            )
        }
    }
    router.route("POST", "/v1/team/bootstrap/challenge") { request -> bootstrapChallenge(request, resume = false) }
    router.route("POST", "/v1/team/bootstrap/resume/challenge") { request -> bootstrapChallenge(request, resume = true) }
    router.route("POST", "/v1/team/bootstrap/commit") { request -> bootstrapCommit(request) }
    router.route("POST", "/v1/team/bootstrap/resume/commit") { request -> bootstrapCommit(request) }
    router.route("POST", "/v1/team/recovery/setup") { request ->
        val body = request.json(RecoverySetupRequestWire.serializer())
        synchronized(state) {
            val claims = tokens.verify(request.bearer(), AUDIENCE_TEAM_SETUP) ?: throw Refusal(401, "TOKEN_INVALID", "no valid setup capability")
            val team = state.teams[claims.require("org")] ?: throw Refusal(404, "NOT_FOUND", "no such team")
            if (team.bootstrapDeviceId != claims.require("sub")) throw Refusal(409, "SETUP_STATE_INVALID", "not the bootstrap device")
            if (!body.acknowledgedDisclosure) throw Refusal(400, "REQUEST_INVALID", "the recovery disclosure must be acknowledged")
            key(body.recoveryPublicKey)
            if (team.organizationState != "READY") {
                team.recoveryPublicKey = body.recoveryPublicKey
                team.recoveryKeyVersion = body.recoveryKeyVersion
                team.recoveryKeyId = body.recoveryKeyId
                team.organizationState = "READY"
                team.members.values.first { it.role == "OWNER" }.apply { state = "ACTIVE"; version += 1 }
                audit(team, "ORGANIZATION_READY", claims.require("pid"), team.organizationId)
            }
            ok(RecoverySetupWire.serializer(), RecoverySetupWire(team.organizationId, team.organizationState, team.recoveryKeyVersion!!))
        }
    }
    router.route("POST", "/v1/team/session/challenge") { request ->
        val body = request.json(SessionChallengeRequestWire.serializer())
        synchronized(state) {
            val user = requireUser(request)
            val team = state.teams.values.firstOrNull { it.syncSpaceId == body.syncSpaceId } ?: throw Refusal(404, "NOT_FOUND", "no such team space")
            val member = team.members[user.id] ?: throw Refusal(403, "DEVICE_NOT_APPROVED", "not a member")
            val device = state.devices[body.deviceId]
            if (device == null || device.organizationId != team.organizationId || device.principalId != member.principalId) throw Refusal(403, "DEVICE_NOT_FOUND", "the device is not registered to the team")
            val challenge = Challenge(state.newId(), StandInTokens.randomBytes(32), AUDIENCE_TEAM_CONTROL, device.id, now().plusSeconds(TEAM_CHALLENGE_SECONDS), user.id, syncSpaceId = team.syncSpaceId)
            state.challenges[challenge.id] = challenge
            ok(SessionChallengeWire.serializer(), SessionChallengeWire(challenge.id, B64.encodeToString(challenge.nonce), AUDIENCE_TEAM_CONTROL, member.principalId))
        }
    }
    router.route("POST", "/v1/team/session/exchange") { request ->
        val body = request.json(TeamProofWire.serializer())
        synchronized(state) {
            val user = requireUser(request)
            val team = state.teams.values.firstOrNull { it.syncSpaceId == body.syncSpaceId } ?: throw Refusal(404, "NOT_FOUND", "no such team space")
            val member = team.members[user.id] ?: throw Refusal(403, "DEVICE_NOT_APPROVED", "not a member")
            val device = state.devices[body.deviceId] ?: throw Refusal(403, "DEVICE_NOT_FOUND", "unknown device")
            consumeTeamProof(body, AUDIENCE_TEAM_CONTROL, user.id, member, team, device.ed25519)
            if (device.standing != null) throw Refusal(403, "DEVICE_REVOKED", "the device was revoked")
            if (device.authorizationState == "BLOCKED" || device.authorizationState == "LEFT") throw Refusal(403, "DEVICE_STATE_INVALID", "the device is ${device.authorizationState}")
            val token = tokens.issue(
                mapOf(
                    "sub" to device.id, "pid" to member.principalId, "org" to team.organizationId, "space" to team.syncSpaceId,
                    "aud" to AUDIENCE_TEAM_CONTROL, "mver" to member.version, "dver" to device.authorizationVersion,
                ),
                CONTROL_TOKEN_SECONDS,
            )
            ok(ExchangeWire.serializer(), ExchangeWire(token, CONTROL_TOKEN_SECONDS, member.version, device.authorizationVersion))
        }
    }
    router.route("POST", "/v1/team/sync/capability") { request ->
        synchronized(state) {
            val caller = requireDeviceCaller(request)
            val team = caller.team ?: throw Refusal(403, "TOKEN_INVALID", "not a team device")
            val member = team.member(caller.principalId)!!
            if (caller.device.authorizationState != "ALLOWED" || member.state != "ACTIVE") throw Refusal(403, "DEVICE_NOT_APPROVED", "the device or membership is not active")
            if (!teamPaid(team)) throw Refusal(403, "ENTITLEMENT_INACTIVE", "the team's entitlement is not active")
            val capability = tokens.issue(
                mapOf(
                    "sub" to caller.device.id, "principal" to member.principalId, "space" to team.syncSpaceId, "aud" to AUDIENCE_SYNC,
                    "fam" to FAMILY_TEAM_SYNC, "mver" to member.version, "dver" to caller.device.authorizationVersion,
                ),
                CONTROL_TOKEN_SECONDS,
            )
            ok(TeamCapabilityWire.serializer(), TeamCapabilityWire(capability, CONTROL_TOKEN_SECONDS, 1))
        }
    }
    router.route("POST", "/v1/team/device/enrollments/{id}/verify") { request ->
        val body = request.json(TeamDeviceRequestWire.serializer())
        synchronized(state) {
            val (user, team) = teamForUser(request)
            val enrollment = state.space(team.syncSpaceId).enrollments[request.path("id")] ?: throw Refusal(404, "NOT_FOUND", "no such enrollment")
            val device = state.devices.getValue(enrollment.deviceId)
            if (device.id != body.deviceId || device.principalId != team.members.getValue(user.id).principalId) throw Refusal(403, "DEVICE_NOT_APPROVED", "not this device's enrollment")
            if (enrollment.state == "PENDING_VERIFICATION") {
                enrollment.state = "PENDING_APPROVAL"
                device.teamState = "PENDING_APPROVAL"
            }
            ok(StateWire.serializer(), StateWire(enrollment.state))
        }
    }
    router.route("GET", "/v1/team/devices/enrollments/{id}") { request ->
        synchronized(state) {
            val caller = requireDeviceCaller(request)
            val team = caller.team ?: throw Refusal(403, "TOKEN_INVALID", "not a team device")
            val enrollment = caller.space.enrollments[request.path("id")] ?: throw Refusal(404, "NOT_FOUND", "no such enrollment")
            val device = state.devices.getValue(enrollment.deviceId)
            requireEnrollmentApprover(team, caller, device)
            ok(
                TeamEnrollmentWire.serializer(),
                TeamEnrollmentWire(
                    enrollment.state, B64.encodeToString(enrollment.nonce),
                    TeamEnrollmentTargetWire(device.id, device.displayName, device.platform, B64.encodeToString(device.x25519), B64.encodeToString(device.ed25519)),
                ),
            )
        }
    }
    router.route("POST", "/v1/team/devices/enrollments/{id}/approve-sas") { request ->
        val body = request.json(SignatureWire.serializer())
        synchronized(state) {
            val caller = requireDeviceCaller(request)
            val team = caller.team ?: throw Refusal(403, "TOKEN_INVALID", "not a team device")
            val enrollment = caller.space.enrollments[request.path("id")] ?: throw Refusal(404, "NOT_FOUND", "no such enrollment")
            val device = state.devices.getValue(enrollment.deviceId)
            requireEnrollmentApprover(team, caller, device)
            if (enrollment.state != "PENDING_APPROVAL") throw Refusal(409, "DEVICE_STATE_INVALID", "the enrollment is ${enrollment.state}")
            val transcript = ProtocolV1Transcripts.teamDeviceApproval(
                OrganizationId(team.organizationId), SyncSpaceId(team.syncSpaceId), DeviceId(device.id), device.x25519, device.ed25519, enrollment.nonce,
            )
            if (!verifies(caller.device.ed25519, transcript, body.signature)) throw Refusal(401, "SESSION_SIGNATURE_INVALID", "the approval signature does not verify")
            enrollment.state = "KEY_DELIVERY"
            device.teamState = "KEY_DELIVERY"
            device.authorizationState = "ALLOWED"
            device.authorizationVersion += 1
            audit(team, "DEVICE_APPROVED", caller.principalId, device.id)
            ok(StateWire.serializer(), StateWire(enrollment.state))
        }
    }
    router.route("GET", "/v1/team/overview") { request ->
        synchronized(state) {
            val (caller, team) = teamCallerOf(request)
            val active = team.members.values.count { it.state == "ACTIVE" }.toLong()
            val reserved = team.invitations.values.count { it.status == "PENDING" }.toLong()
            ok(
                OverviewWire.serializer(),
                OverviewWire(
                    team.organizationState, entitlementStatus(team), team.member(caller.principalId)!!.role,
                    team.members.values.count { it.state != "REMOVED" }.toLong(),
                    SeatsWire(team.seats.toLong(), active, reserved, maxOf(0L, team.seats - active - reserved)), true,
                ),
            )
        }
    }
    router.route("GET", "/v1/team/members") { request ->
        synchronized(state) {
            val (caller, team) = teamCallerOf(request)
            requireTeamAdmin(team, caller.principalId)
            val members = team.members.values.filter { it.state != "REMOVED" }.map { member ->
                MemberWire(
                    member.memberId, member.version, member.principalId, state.users.getValue(member.userId).email, member.role, member.state, "SYNCED",
                    state.devices.values.count { it.organizationId == team.organizationId && it.principalId == member.principalId },
                    if (member.state == "ACTIVE") "LIVE" else "RESERVED",
                )
            }
            ok(MembersWire.serializer(), MembersWire(seatsOf(team), members))
        }
    }
    router.route("POST", "/v1/team/invitations") { request ->
        val body = request.json(CreateInvitationWire.serializer())
        synchronized(state) {
            val (caller, team) = teamCallerOf(request)
            requireTeamAdmin(team, caller.principalId)
            if (!teamPaid(team)) throw Refusal(403, "COMMERCIAL_READ_ONLY", "the team's entitlement is not active")
            val email = body.email.trim().lowercase()
            if (!email.contains('@') || body.role !in setOf("ADMIN", "MEMBER")) throw Refusal(400, "REQUEST_INVALID", "an e-mail address and a role are required")
            val again = team.invitations.values.firstOrNull { it.clientRequestId == body.clientRequestId }
            val invitation = again ?: run {
                if (team.invitations.values.any { it.email == email && it.status == "PENDING" } ||
                    team.members.values.any { it.state != "REMOVED" && state.users[it.userId]?.email == email }
                ) {
                    throw Refusal(409, "INVITATION_DUPLICATE", "already invited or a member")
                }
                val seats = seatsOf(team)
                if (seats.used + seats.reserved >= seats.limit) throw Refusal(409, "SEAT_CAPACITY_EXHAUSTED", "no seat left")
                Invitation(state.newId(), email, body.role, body.clientRequestId, now(), now().plusSeconds(INVITATION_DAYS * 86_400)).also {
                    team.invitations[it.id] = it
                    audit(team, "INVITATION_CREATED", caller.principalId, it.id)
                }
            }
            ok(
                InvitationCreatedWire.serializer(),
                InvitationCreatedWire(invitation.id, invitation.status, invitation.email, invitation.role, invitation.expiresAt.toString(), seatsOf(team)),
            )
        }
    }
    router.route("GET", "/v1/team/invitations") { request ->
        synchronized(state) {
            val (caller, team) = teamCallerOf(request)
            requireTeamAdmin(team, caller.principalId)
            team.invitations.values.filter { it.status == "PENDING" && !it.expiresAt.isAfter(now()) }.forEach { it.status = "EXPIRED" }
            ok(
                InvitationsWire.serializer(),
                InvitationsWire(team.invitations.values.reversed().map { InvitationWire(it.id, it.email, it.role, it.status, "SYNCED", it.createdAt.toString(), it.expiresAt.toString()) }),
            )
        }
    }
    router.route("DELETE", "/v1/team/invitations/{id}") { request ->
        synchronized(state) {
            val (caller, team) = teamCallerOf(request)
            requireTeamAdmin(team, caller.principalId)
            val invitation = team.invitations[request.path("id")] ?: throw Refusal(404, "NOT_FOUND", "no such invitation")
            val changed = invitation.status == "PENDING"
            if (changed) {
                invitation.status = "REVOKED"
                audit(team, "INVITATION_REVOKED", caller.principalId, invitation.id)
            }
            ok(InvitationRevokedWire.serializer(), InvitationRevokedWire(invitation.id, invitation.status, changed))
        }
    }
    router.route("POST", "/v1/team/provider-operations/redrive") { request ->
        synchronized(state) {
            val (caller, team) = teamCallerOf(request)
            requireTeamAdmin(team, caller.principalId)
            // Nothing waits on an identity provider here, so nothing is redriven.
            ok(buildJsonObject { put("brainOperations", 0); put("identityOperations", 0) })
        }
    }
    router.route("POST", "/v1/team/members/{id}/role") { request ->
        val body = request.json(RoleChangeWire.serializer())
        synchronized(state) {
            val (caller, team) = teamCallerOf(request)
            requireTeamAdmin(team, caller.principalId)
            val member = team.members.values.firstOrNull { it.memberId == request.path("id") && it.state != "REMOVED" } ?: throw Refusal(404, "NOT_FOUND", "no such member")
            if (member.version != body.expectedMembershipVersion) throw Refusal(409, "AUTHZ_VERSION_STALE", "the membership changed")
            if (member.role == "OWNER" || body.desiredRole !in setOf("ADMIN", "MEMBER")) throw Refusal(403, "ROLE_FORBIDDEN", "the owner's role is fixed")
            if (member.role != body.desiredRole) {
                member.role = body.desiredRole
                member.version += 1
                audit(team, "MEMBER_ROLE_CHANGED", caller.principalId, member.principalId)
            }
            ok(RoleChangedWire.serializer(), RoleChangedWire(member.memberId, member.role, member.version))
        }
    }
    router.route("POST", "/v1/team/members/{id}/remove") { request ->
        val body = request.json(RemoveWire.serializer())
        synchronized(state) {
            val (caller, team) = teamCallerOf(request)
            val actorRole = team.member(caller.principalId)!!.role
            val member = team.members.values.firstOrNull { it.memberId == request.path("id") && it.state != "REMOVED" }
                ?: return@synchronized ok(RemovalWire.serializer(), RemovalWire(false, "MEMBER_NOT_FOUND"))
            val refusal = when {
                actorRole != "OWNER" && actorRole != "ADMIN" -> "ACTOR_NOT_AUTHORIZED"
                member.role == "OWNER" -> "TARGET_IS_OWNER"
                member.version != body.expectedMembershipVersion -> "VERSION_CONFLICT"
                else -> null
            }
            if (refusal != null) return@synchronized ok(RemovalWire.serializer(), RemovalWire(false, refusal))
            member.state = "REMOVED"
            member.version += 1
            state.devices.values.filter { it.organizationId == team.organizationId && it.principalId == member.principalId }.forEach { it.authorizationState = "LEFT"; it.authorizationVersion += 1 }
            audit(team, "MEMBER_REMOVED", caller.principalId, member.principalId)
            ok(RemovalWire.serializer(), RemovalWire(true, membershipState = "REMOVED", membershipVersion = member.version))
        }
    }
    router.route("GET", "/v1/team/audit-events") { request ->
        synchronized(state) {
            val (caller, team) = teamCallerOf(request)
            requireTeamAdmin(team, caller.principalId)
            val limit = (request.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 200)
            val before = request.query["before"]
            val newestFirst = team.audit.reversed().let { all -> if (before == null) all else all.dropWhile { it.id != before }.drop(1) }
            val page = newestFirst.take(limit)
            ok(
                AuditPageWire.serializer(),
                AuditPageWire(
                    page.map { AuditEventWire(it.id, it.type, it.severity, it.at.toString(), it.actor, it.target, it.chainHash) },
                    if (newestFirst.size > page.size) page.last().id else null,
                ),
            )
        }
    }
    router.route("GET", "/v1/team/devices") { request ->
        synchronized(state) {
            val (caller, team) = teamCallerOf(request)
            val role = team.member(caller.principalId)!!.role
            val admin = role == "OWNER" || role == "ADMIN"
            val devices = state.devices.values.filter { it.organizationId == team.organizationId && (admin || it.principalId == caller.principalId) }
            ok(
                TeamDevicesWire.serializer(),
                TeamDevicesWire(
                    role,
                    devices.map {
                        TeamDeviceWire(
                            it.id, it.authorizationState, it.authorizationVersion, it.teamState ?: "NONE", if (it.standing == null) "ACTIVE" else "REVOKED",
                            it.principalId, it.id == caller.device.id, it.teamEnrollmentId, it.displayName, B64.encodeToString(it.x25519), B64.encodeToString(it.ed25519),
                        )
                    },
                ),
            )
        }
    }
    router.route("POST", "/v1/team/devices/{id}/{action}") { request ->
        val body = request.json(DeviceChangeWire.serializer())
        synchronized(state) {
            val (caller, team) = teamCallerOf(request)
            requireTeamAdmin(team, caller.principalId)
            val device = state.devices[request.path("id")]?.takeIf { it.organizationId == team.organizationId } ?: throw Refusal(404, "DEVICE_NOT_FOUND", "no such team device")
            if (device.authorizationVersion != body.expectedAuthorizationVersion) throw Refusal(409, "AUTHZ_VERSION_STALE", "the device changed")
            val next = when (request.path("action")) {
                "allow" -> {
                    if (body.expectedX25519PublicKey != B64.encodeToString(device.x25519) || body.expectedEd25519PublicKey != B64.encodeToString(device.ed25519)) {
                        throw Refusal(409, "DEVICE_KEY_MISMATCH", "the device's keys are not the ones shown")
                    }
                    "ALLOWED"
                }
                "block" -> "BLOCKED"
                "unblock" -> if (device.teamState == "ACTIVE" || device.teamState == "KEY_DELIVERY") "ALLOWED" else "PENDING"
                else -> throw Refusal(404, "NOT_FOUND", "no such action")
            }
            if (device.authorizationState != next) {
                device.authorizationState = next
                device.authorizationVersion += 1
                if (next == "ALLOWED" && device.teamState?.startsWith("PENDING") == true) device.teamState = "KEY_DELIVERY"
                audit(team, "DEVICE_" + request.path("action").uppercase(), caller.principalId, device.id)
            }
            ok(DeviceChangedWire.serializer(), DeviceChangedWire(device.id, device.authorizationState, device.authorizationVersion))
        }
    }
    router.route("GET", "/v1/team/ai/policy") { request ->
        synchronized(state) {
            val (_, team) = teamCallerOf(request)
            ok(PolicyWire.serializer(), policyWire(team))
        }
    }
    router.route("PUT", "/v1/team/ai/policy") { request ->
        val body = request.json(PolicyUpdateWire.serializer())
        synchronized(state) {
            val (caller, team) = teamCallerOf(request)
            requireTeamAdmin(team, caller.principalId)
            val policy = team.aiPolicy
            if (policy.version != body.expectedPolicyVersion) throw Refusal(409, "POLICY_VERSION_STALE", "the policy changed")
            if (body.mode !in setOf("DISABLED", "ALLOWED", "REDACTION_REQUIRED")) throw Refusal(400, "REQUEST_INVALID", "unknown mode")
            policy.mode = body.mode
            policy.residualCheckEnabled = body.residualCheckEnabled
            policy.memberDefaultCapTokens = body.memberDefaultCapTokens
            policy.version += 1
            audit(team, "AI_POLICY_CHANGED", caller.principalId, team.organizationId)
            ok(PolicyWire.serializer(), policyWire(team))
        }
    }
}

private fun policyWire(team: Team) = PolicyWire(team.aiPolicy.version, team.aiPolicy.mode, team.aiPolicy.residualCheckEnabled, "Stand-in model", team.aiPolicy.memberDefaultCapTokens)

private fun ControlPlaneStandIn.teamCallerOf(request: StandInRequest): Pair<DeviceCaller, Team> {
    val caller = requireDeviceCaller(request)
    val team = caller.team ?: throw Refusal(403, "TOKEN_INVALID", "not a team device")
    return caller to team
}

private fun ControlPlaneStandIn.seatsOf(team: Team): MemberSeatsWire = MemberSeatsWire(
    limit = team.seats,
    used = team.members.values.count { it.state == "ACTIVE" },
    reserved = team.invitations.values.count { it.status == "PENDING" && it.expiresAt.isAfter(now()) },
)

/** The approver of a team enrollment: an allowed device of the same principal, or an admin's. */
private fun requireEnrollmentApprover(team: Team, caller: DeviceCaller, target: Device) {
    val role = team.member(caller.principalId)?.role
    val admin = role == "OWNER" || role == "ADMIN"
    if (caller.device.authorizationState != "ALLOWED" || (!admin && target.principalId != caller.principalId)) {
        throw Refusal(403, "ROLE_FORBIDDEN", "this device can't approve that one")
    }
}

private fun ControlPlaneStandIn.bootstrapChallenge(request: StandInRequest, resume: Boolean): Reply {
    val body = request.json(TeamDeviceRequestWire.serializer())
    return synchronized(state) {
        val user = requireUser(request)
        val claims = tokens.verify(request.bearer(), AUDIENCE_USER)!!
        val team = claims.string("org_id")?.let { teamOfProviderRef(it) }
            ?: state.teams.values.firstOrNull { it.members[user.id]?.role == "OWNER" && it.organizationState != "READY" }
            ?: throw Refusal(404, "NOT_FOUND", "no team waits for this owner's setup")
        val owner = team.members[user.id]
        if (owner?.role != "OWNER") throw Refusal(403, "SETUP_OWNER_MISMATCH", "only the owner sets the team up")
        if (team.organizationState == "READY") throw Refusal(404, "NOT_FOUND", "the team is set up")
        val device = state.devices[body.deviceId]
        if (device == null || device.organizationId != team.organizationId) throw Refusal(404, "DEVICE_NOT_FOUND", "register the device first")
        when {
            !resume && team.bootstrapDeviceId != null -> throw Refusal(409, "SETUP_BOOTSTRAP_CONSUMED", "the bootstrap was used; resume it")
            resume && team.bootstrapDeviceId == null -> throw Refusal(409, "SETUP_STATE_INVALID", "nothing to resume")
            resume && team.bootstrapDeviceId != device.id -> throw Refusal(409, "SETUP_BOOTSTRAP_CONSUMED", "another device bootstrapped the team")
        }
        val challenge = Challenge(state.newId(), StandInTokens.randomBytes(32), AUDIENCE_TEAM_SETUP, device.id, now().plusSeconds(TEAM_CHALLENGE_SECONDS), user.id, syncSpaceId = team.syncSpaceId)
        state.challenges[challenge.id] = challenge
        ok(TeamChallengeWire.serializer(), teamChallengeWire(challenge, owner, team))
    }
}

private fun ControlPlaneStandIn.bootstrapCommit(request: StandInRequest): Reply {
    val body = request.json(TeamProofWire.serializer())
    return synchronized(state) {
        val user = requireUser(request)
        val team = state.teams.values.firstOrNull { it.syncSpaceId == body.syncSpaceId } ?: throw Refusal(404, "NOT_FOUND", "no such team")
        val owner = team.members[user.id]?.takeIf { it.role == "OWNER" } ?: throw Refusal(403, "SETUP_OWNER_MISMATCH", "only the owner sets the team up")
        val device = state.devices[body.deviceId] ?: throw Refusal(404, "DEVICE_NOT_FOUND", "register the device first")
        consumeTeamProof(body, AUDIENCE_TEAM_SETUP, user.id, owner, team, device.ed25519)
        if (team.bootstrapDeviceId != null && team.bootstrapDeviceId != device.id) throw Refusal(409, "SETUP_BOOTSTRAP_CONSUMED", "another device bootstrapped the team")
        team.bootstrapDeviceId = device.id
        if (owner.state == "PRE_PROVISIONING") {
            owner.state = "JOINING"
            owner.version += 1
        }
        val capability = tokens.issue(
            mapOf(
                "sub" to device.id, "pid" to owner.principalId, "org" to team.organizationId, "space" to team.syncSpaceId,
                "aud" to AUDIENCE_TEAM_SETUP, "mver" to owner.version, "dver" to device.authorizationVersion,
            ),
            CONTROL_TOKEN_SECONDS,
        )
        ok(SetupCapabilityWire.serializer(), SetupCapabilityWire(capability, CONTROL_TOKEN_SECONDS))
    }
}

private fun teamChallengeWire(challenge: Challenge, member: TeamMember, team: Team) = TeamChallengeWire(
    challenge.id, B64.encodeToString(challenge.nonce), challenge.audience, member.principalId, team.organizationId, team.syncSpaceId, challenge.deviceId,
)

/** Checks a signed answer to a team challenge over the team device-challenge transcript. */
private fun ControlPlaneStandIn.consumeTeamProof(proof: TeamProofWire, audience: String, userId: String, member: TeamMember, team: Team, registeredKey: ByteArray?): Challenge {
    val challenge = state.challenges[proof.challengeId]
    if (challenge == null || challenge.audience != audience || challenge.userId != userId || challenge.syncSpaceId != team.syncSpaceId) {
        throw Refusal(400, "SESSION_CHALLENGE_INVALID", "no such challenge")
    }
    if (challenge.used) throw Refusal(400, "SESSION_CHALLENGE_USED", "the challenge was used")
    if (challenge.expiresAt.isBefore(now())) throw Refusal(400, "SESSION_CHALLENGE_EXPIRED", "the challenge expired")
    val nonce = runCatching { Base64.getUrlDecoder().decode(proof.nonce) }.getOrNull()
    if (challenge.deviceId != proof.deviceId || proof.syncSpaceId != team.syncSpaceId || nonce == null || !nonce.contentEquals(challenge.nonce)) {
        throw Refusal(400, "SESSION_CHALLENGE_INVALID", "the answer does not match the challenge")
    }
    val transcript = TeamChallengeTranscript.bytes(
        challengeId = challenge.id,
        challengeNonce = challenge.nonce,
        principalId = PrincipalId(member.principalId),
        deviceId = DeviceId(challenge.deviceId),
        organizationId = OrganizationId(team.organizationId),
        syncSpaceId = SyncSpaceId(team.syncSpaceId),
        audience = challenge.audience,
        clientTimestampMillis = proof.clientTimestampMillis,
    )
    val key = challenge.ed25519 ?: registeredKey ?: throw Refusal(400, "DEVICE_KEY_MISMATCH", "no key to check the answer with")
    if (!verifies(key, transcript, proof.signature)) throw Refusal(401, "SESSION_SIGNATURE_INVALID", "the signature does not verify")
    if (kotlin.math.abs(proof.clientTimestampMillis - now().toEpochMilli()) > TEAM_CHALLENGE_SECONDS * 1000) {
        throw Refusal(400, "SESSION_CHALLENGE_EXPIRED", "the answer's time is too far off")
    }
    challenge.used = true
    return challenge
}

internal fun ControlPlaneStandIn.audit(team: Team, type: String, actor: String?, target: String?) {
    val previous = team.audit.lastOrNull()?.chainHash.orEmpty()
    val digest = java.security.MessageDigest.getInstance("SHA-256").digest("$previous|$type|$actor|$target|${now()}".encodeToByteArray())
    team.audit += AuditEvent(state.newId(), type, if (type.contains("REVOK") || type.contains("REMOV") || type.contains("BLOCK")) "WARNING" else "INFO", now(), actor, target, B64.encodeToString(digest))
}

private const val PROVIDER_ENVIRONMENT = "stand-in"
