// Part of the control-plane stand-in (see ControlPlaneStandIn.kt): its in-memory state. Every route
// reads and changes it under `synchronized(state)`.
package com.dordatro.stubs.controlplane

import java.time.Instant
import java.util.UUID

/** One plan of the stand-in's commercial catalog. */
internal class CatalogPlanRow(
    val code: String,
    val scope: String,
    val tier: String,
    val interval: String,
    val amountMinor: Long,
    val monthlyEquivalentMinor: Long,
    val perSeat: Boolean,
    val includedUsageMicroUsdPerMonth: Long,
    /** Device places the plan gives a personal account. */
    val devicePlaces: Int,
)

internal val CATALOG = listOf(
    CatalogPlanRow("personal-monthly", "PERSONAL", "PERSONAL", "MONTH", 900, 900, false, 5_000_000, 3),
    CatalogPlanRow("personal-yearly", "PERSONAL", "PERSONAL", "YEAR", 9_000, 750, false, 5_000_000, 3),
    CatalogPlanRow("professional-monthly", "PERSONAL", "PROFESSIONAL", "MONTH", 1_900, 1_900, false, 15_000_000, 5),
    CatalogPlanRow("professional-yearly", "PERSONAL", "PROFESSIONAL", "YEAR", 19_000, 1_583, false, 15_000_000, 5),
    CatalogPlanRow("team-monthly", "TEAM", "TEAM", "MONTH", 2_500, 2_500, true, 15_000_000, 5),
)

/** Device places of an account without a plan. */
internal const val UNPAID_DEVICE_PLACES = 1

/** Device moves allowed per window. */
internal const val DEVICE_MOVES_LIMIT = 3
internal const val DEVICE_MOVES_WINDOW_DAYS = 30

internal class User(val id: String, val email: String) {
    val firstName: String = email.substringBefore('@').replaceFirstChar { it.uppercase() }
}

internal class AuthorizationCode(
    val code: String,
    val clientId: String,
    val redirectUri: String,
    val codeChallenge: String,
    val userId: String,
    val organizationId: String?,
    val expiresAt: Instant,
)

internal class SignInSession(val id: String, val userId: String, val clientId: String, var organizationId: String?) {
    var refreshToken: String = StandInTokens.randomToken()
    var revoked: Boolean = false
}

internal class PaidPlan(val plan: CatalogPlanRow, val paidThrough: Instant)

internal class PurchaseIntent(val id: String, val plan: String, var state: String)

internal class PersonalAccount(val personalIdentityId: String, val userId: String, var syncSpaceId: String) {
    var paid: PaidPlan? = null
    val intents = linkedMapOf<String, PurchaseIntent>()
    val deviceIds = mutableListOf<String>()
    val moves = mutableListOf<Instant>()
    var accountEpoch: Long = 1

    fun paidAt(now: Instant): Boolean = paid?.paidThrough?.isAfter(now) == true
}

/** A device as the control plane knows it: its keys, its account place and its sync standing. */
internal class Device(
    val id: String,
    var displayName: String,
    var platform: String,
    val x25519: ByteArray,
    val ed25519: ByteArray,
    val registeredAt: Instant,
) {
    /** The personal account it holds a place in, or the team it is registered to. */
    var personalIdentityId: String? = null
    var organizationId: String? = null
    var principalId: String? = null

    /** REPLACED or REMOVED once it lost its place; null while it holds one. */
    var standing: String? = null
    var replacedBy: String? = null
    var replacedAt: Instant? = null

    /** Sync participation: null, PENDING_VERIFICATION, PENDING_APPROVAL, KEY_DELIVERY, ACTIVE, REVOKED. */
    var syncState: String? = null
    var enrollmentId: String? = null
    var chatPresentationVersion: Int? = null

    /** Team enrollment: like [syncState], for the team the device is registered to. */
    var teamState: String? = null
    var teamEnrollmentId: String? = null

    /** Team device authorization: PENDING, ALLOWED, BLOCKED, LEFT. */
    var authorizationState: String = "ALLOWED"
    var authorizationVersion: Long = 1
}

internal class Enrollment(
    val id: String,
    val deviceId: String,
    val syncSpaceId: String,
    val nonce: ByteArray,
    val expiresAt: Instant,
    var state: String,
)

/** A signed-challenge in flight: registration, claim, start-over, device or team session. */
internal class Challenge(
    val id: String,
    val nonce: ByteArray,
    val audience: String,
    val deviceId: String,
    val expiresAt: Instant,
    /** Who asked: the user id (account challenges) or null (device sessions). */
    val userId: String?,
    val displayName: String = "",
    val platform: String = "",
    val x25519: ByteArray? = null,
    val ed25519: ByteArray? = null,
    val replaceDeviceId: String? = null,
    val syncSpaceId: String? = null,
) {
    var used: Boolean = false
}

internal class LogEntry(val serverSeq: Long, val acceptedAt: Long, val envelope: com.dordatro.desktop.core.network.sync.EnvelopeWireDto)

internal class Blob(
    val id: String,
    val streamKind: String,
    val streamId: String,
    val keyEpoch: String,
    val contentRole: String,
) {
    var state: String = "RESERVED"
    var bytes: ByteArray? = null
    var sha256: String? = null
    val uploadToken: String = StandInTokens.randomToken(18)
}

internal class SecurityEvent(val seq: Long, val eventType: String, val actorDeviceId: String?, val targetDeviceId: String?, val createdAt: Instant)

/** One sync space: the personal space of an account or a team's space. */
internal class SyncSpace(val id: String, val kind: String) {
    val log = mutableListOf<LogEntry>()

    /** (author device, local seq) -> server seq, for idempotent pushes. */
    val accepted = mutableMapOf<Pair<String, Long>, Long>()

    /** (scope kind, scope id) -> epochs, the last one current. */
    val scopes = linkedMapOf<Pair<String, String>, MutableList<Long>>()

    /** (scope kind, scope id, epoch, target device) -> wrapped key. */
    val wraps = linkedMapOf<List<String>, String>()
    val blobs = mutableMapOf<String, Blob>()
    val snapshots = linkedMapOf<Pair<String, String>, com.dordatro.desktop.core.network.sync.SnapshotDescriptorDto>()
    val events = mutableListOf<SecurityEvent>()
    val enrollments = mutableMapOf<String, Enrollment>()

    fun currentEpoch(kind: String, id: String): Long? = scopes[kind to id]?.lastOrNull()

    fun ensureScope(kind: String, id: String): Long = scopes.getOrPut(kind to id) { mutableListOf(1L) }.last()

    fun event(type: String, actor: String?, target: String?, at: Instant) {
        events += SecurityEvent(events.size + 1L, type, actor, target, at)
    }

    fun reset() {
        log.clear(); accepted.clear(); scopes.clear(); wraps.clear(); blobs.clear(); snapshots.clear(); enrollments.clear()
    }
}

internal class StandInState {
    val users = linkedMapOf<String, User>()
    val codes = mutableMapOf<String, AuthorizationCode>()
    val sessions = mutableMapOf<String, SignInSession>()
    val accounts = linkedMapOf<String, PersonalAccount>()
    val devices = linkedMapOf<String, Device>()
    val challenges = mutableMapOf<String, Challenge>()
    val spaces = mutableMapOf<String, SyncSpace>()
    val teams = linkedMapOf<String, Team>()

    /** AI use: principal -> tokens used this period; run keys -> run ids. */
    val aiUsed = mutableMapOf<String, Long>()
    val aiRuns = mutableMapOf<String, String>()

    fun user(email: String): User {
        val normalized = email.trim().lowercase()
        return users.values.firstOrNull { it.email == normalized }
            ?: User("user_" + UUID.randomUUID().toString().replace("-", ""), normalized).also { users[it.id] = it }
    }

    fun personalAccount(user: User, now: Instant): PersonalAccount =
        accounts.values.firstOrNull { it.userId == user.id }
            ?: PersonalAccount(newId(), user.id, newId()).also {
                accounts[it.personalIdentityId] = it
                spaces[it.syncSpaceId] = SyncSpace(it.syncSpaceId, "PERSONAL")
            }

    fun space(id: String): SyncSpace = spaces.getOrPut(id) { SyncSpace(id, "PERSONAL") }

    fun newId(): String = UUID.randomUUID().toString()
}
