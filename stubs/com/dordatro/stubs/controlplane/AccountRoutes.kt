// Part of the control-plane stand-in (see ControlPlaneStandIn.kt): the personal account. Resolve
// and read the account, the catalog, purchase intents (they stay pending: the stand-in takes no
// payment), device registration and claims by a signed challenge, the device list and standing,
// the trial (refused: the stand-in starts none), route eligibility (no without a paid plan) and
// starting sync over.
package com.dordatro.stubs.controlplane

import com.dordatro.desktop.core.crypto.Ed25519
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.domain.ids.DeviceId
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

internal const val AUDIENCE_PERSONAL_REGISTER = "dordatro-personal-register-v1"
internal const val AUDIENCE_PERSONAL_CLAIM = "dordatro-personal-claim-v1"
internal const val AUDIENCE_PERSONAL_START_OVER = "dordatro-personal-start-over-v1"
private const val CHALLENGE_SECONDS = 300L

/** Capabilities a paid personal plan carries. */
internal val PAID_CAPABILITIES = listOf("managed_ai", "personal_local_ai", "personal_own_key", "personal_sync", "auto_sync")

@Serializable
private class EntitlementWire(
    val source: String,
    val status: String,
    val plan: String? = null,
    val tier: String? = null,
    val interval: String? = null,
    val paidThrough: String? = null,
    val capabilities: List<String> = emptyList(),
)

@Serializable
private class PendingPurchaseWire(val intentId: String, val plan: String, val state: String)

@Serializable
private class TrialWire(val state: String, val startedAt: String? = null, val endsAt: String? = null)

@Serializable
private class AccountWire(
    val accountVersion: Int,
    val personalIdentityId: String,
    val syncSpaceId: String,
    val serverTime: String,
    val entitlement: EntitlementWire,
    val pendingPurchase: PendingPurchaseWire? = null,
    val trial: TrialWire? = null,
)

@Serializable
private class CatalogPlanWire(
    val code: String,
    val scope: String,
    val tier: String,
    val interval: String,
    val amountMinor: Long,
    val monthlyEquivalentMinor: Long,
    val perSeat: Boolean,
    val includedUsageMicroUsdPerMonth: Long,
    val purchasable: Boolean,
)

@Serializable
private class CatalogWire(val catalogVersion: Int, val currency: String, val creditsPerUsd: Long, val plans: List<CatalogPlanWire>)

@Serializable
private class PurchaseRequestWire(val plan: String)

@Serializable
private class PurchaseWire(val intentId: String, val plan: String, val state: String, val handoffUrl: String? = null)

@Serializable
private class ChallengeRequestWire(
    val deviceId: String,
    val displayName: String,
    val platform: String,
    val x25519PublicKey: String,
    val ed25519PublicKey: String,
    val purpose: String? = null,
    val replaceDeviceId: String? = null,
)

@Serializable
private class ChallengeWire(val challengeId: String, val nonce: String, val audience: String)

@Serializable
internal class ProofWire(
    val challengeId: String,
    val deviceId: String,
    val nonce: String,
    val clientTimestampMillis: Long,
    val signature: String,
    val replaceDeviceId: String? = null,
    @SerialName("final") val final: Boolean = false,
)

@Serializable
private class RegistrationWire(val personalIdentityId: String, val syncSpaceId: String, val deviceId: String, val participationPurpose: String)

@Serializable
private class MovesWire(val limit: Int, val usedInWindow: Int, val windowDays: Int, val nextAllowedAt: String? = null)

@Serializable
private class AccountDeviceWire(
    val deviceId: String,
    val displayName: String,
    val platform: String,
    val state: String,
    val replaceable: Boolean,
    val registeredAt: String,
    val isSelf: Boolean,
)

@Serializable
private class ReplacedByWire(val displayName: String, val platform: String)

@Serializable
private class SelfWire(val standing: String, val replacedBy: ReplacedByWire? = null, val replacedAt: String? = null)

@Serializable
private class DevicesWire(
    val devicesVersion: Int,
    val serverTime: String,
    val limit: Int,
    val used: Int,
    val moves: MovesWire,
    val devices: List<AccountDeviceWire>,
    val self: SelfWire,
)

@Serializable
private class EligibilityWire(
    val eligibilityVersion: Int,
    val serverTime: String,
    val eligible: Boolean,
    val reason: String? = null,
    val validUntil: String? = null,
    val capabilities: List<String> = emptyList(),
)

@Serializable
private class StartOverWire(
    val syncSpaceId: String,
    val deviceId: String,
    val removedDeviceIds: List<String>,
    val cancelledJoinDeviceIds: List<String>,
    val accountEpoch: String,
)

internal fun ControlPlaneStandIn.accountRoutes(router: Router) {
    router.route("POST", "/v1/account/personal/resolve") { request ->
        synchronized(state) { ok(AccountWire.serializer(), accountWire(state.personalAccount(requireUser(request), now()))) }
    }
    router.route("GET", "/v1/account/personal") { request ->
        synchronized(state) {
            val user = requireUser(request)
            val account = state.accounts.values.firstOrNull { it.userId == user.id }
                ?: throw Refusal(404, "NOT_FOUND", "no personal account yet")
            ok(AccountWire.serializer(), accountWire(account))
        }
    }
    router.route("GET", "/v1/commercial/catalog") { _ ->
        ok(
            CatalogWire.serializer(),
            CatalogWire(
                catalogVersion = 1,
                currency = "USD",
                creditsPerUsd = 100,
                plans = CATALOG.map {
                    CatalogPlanWire(it.code, it.scope, it.tier, it.interval, it.amountMinor, it.monthlyEquivalentMinor, it.perSeat, it.includedUsageMicroUsdPerMonth, true)
                },
            ),
        )
    }
    router.route("POST", "/v1/account/personal/purchase-intents") { request ->
        val body = request.json(PurchaseRequestWire.serializer())
        synchronized(state) {
            val account = state.personalAccount(requireUser(request), now())
            val plan = CATALOG.firstOrNull { it.code == body.plan && it.scope == "PERSONAL" }
                ?: throw Refusal(409, "PLAN_NOT_AVAILABLE", "no such personal plan")
            if (account.paidAt(now())) throw Refusal(409, "ALREADY_SUBSCRIBED", "the account already has a plan")
            val open = account.intents.values.firstOrNull { it.state == "PENDING" }
            if (open != null && open.plan != plan.code) throw Refusal(409, "PURCHASE_PENDING", "another purchase is open")
            // The intent stays pending: nothing here takes a payment.
            val intent = open ?: PurchaseIntent(state.newId(), plan.code, "PENDING").also { account.intents[it.id] = it }
            ok(PurchaseWire.serializer(), PurchaseWire(intent.id, intent.plan, intent.state, "$url/checkout/${intent.id}"))
        }
    }
    router.route("GET", "/v1/account/personal/purchase-intents/{intentId}") { request ->
        synchronized(state) {
            val account = state.personalAccount(requireUser(request), now())
            val intent = account.intents[request.path("intentId")] ?: throw Refusal(404, "NOT_FOUND", "no such purchase")
            ok(PurchaseWire.serializer(), PurchaseWire(intent.id, intent.plan, intent.state))
        }
    }
    router.route("POST", "/v1/account/personal/devices/challenge") { request ->
        val body = request.json(ChallengeRequestWire.serializer())
        synchronized(state) {
            val user = requireUser(request)
            val account = state.personalAccount(user, now())
            val audience = when (body.purpose) {
                null -> AUDIENCE_PERSONAL_REGISTER
                "CLAIM" -> AUDIENCE_PERSONAL_CLAIM
                "START_OVER" -> AUDIENCE_PERSONAL_START_OVER
                else -> throw Refusal(400, "REQUEST_INVALID", "unknown purpose")
            }
            val x25519 = key(body.x25519PublicKey)
            val ed25519 = key(body.ed25519PublicKey)
            requireUuid(body.deviceId)
            if (body.displayName.isBlank()) throw Refusal(400, "REQUEST_INVALID", "a device name is required")
            state.devices[body.deviceId]?.let { known ->
                if (!known.ed25519.contentEquals(ed25519)) throw Refusal(409, "DEVICE_KEY_MISMATCH", "this device id has other keys")
                if (known.personalIdentityId != null && known.personalIdentityId != account.personalIdentityId) {
                    throw Refusal(409, "ACCOUNT_DEVICE_CONFLICT", "the device is registered to another account")
                }
            }
            val challenge = Challenge(
                id = state.newId(),
                nonce = StandInTokens.randomBytes(32),
                audience = audience,
                deviceId = body.deviceId,
                expiresAt = now().plusSeconds(CHALLENGE_SECONDS),
                userId = user.id,
                displayName = body.displayName.trim(),
                platform = body.platform,
                x25519 = x25519,
                ed25519 = ed25519,
                replaceDeviceId = body.replaceDeviceId,
            )
            state.challenges[challenge.id] = challenge
            ok(ChallengeWire.serializer(), ChallengeWire(challenge.id, B64.encodeToString(challenge.nonce), audience))
        }
    }
    router.route("POST", "/v1/account/personal/devices/register") { request ->
        val proof = request.json(ProofWire.serializer())
        synchronized(state) {
            val user = requireUser(request)
            val account = state.personalAccount(user, now())
            val challenge = consumeProof(proof, AUDIENCE_PERSONAL_REGISTER, user.id)
            val device = placeDevice(account, challenge, replace = null)
            ok(RegistrationWire.serializer(), registration(account, device))
        }
    }
    router.route("POST", "/v1/account/personal/devices/claim") { request ->
        val proof = request.json(ProofWire.serializer())
        synchronized(state) {
            val user = requireUser(request)
            val account = state.personalAccount(user, now())
            val challenge = consumeProof(proof, AUDIENCE_PERSONAL_CLAIM, user.id)
            val device = placeDevice(account, challenge, replace = proof.replaceDeviceId)
            ok(RegistrationWire.serializer(), registration(account, device))
        }
    }
    router.route("GET", "/v1/account/personal/devices") { request ->
        synchronized(state) {
            val user = requireUser(request)
            val account = state.accounts.values.firstOrNull { it.userId == user.id }
                ?: throw Refusal(404, "NOT_FOUND", "no personal account yet")
            ok(DevicesWire.serializer(), devicesWire(account, request.query["deviceId"].orEmpty()))
        }
    }
    router.route("POST", "/v1/account/personal/trial") { request ->
        synchronized(state) {
            state.personalAccount(requireUser(request), now())
            // The stand-in starts no trial: that gate stays closed.
            throw Refusal(409, "TRIAL_UNAVAILABLE", "trials can't be started here")
        }
    }
    router.route("GET", "/v1/account/personal/eligibility") { request ->
        synchronized(state) {
            val account = state.personalAccount(requireUser(request), now())
            val device = state.devices[request.query["deviceId"].orEmpty()]
            val reason = when {
                device == null || device.personalIdentityId != account.personalIdentityId ->
                    if (device?.standing != null) "DEVICE_REVOKED" else "DEVICE_NOT_REGISTERED"
                device.standing != null -> "DEVICE_REVOKED"
                account.paid == null -> "PLAN_REQUIRED"
                !account.paidAt(now()) -> "PLAN_ENDED"
                else -> null
            }
            ok(
                EligibilityWire.serializer(),
                EligibilityWire(
                    eligibilityVersion = 1,
                    serverTime = now().toString(),
                    eligible = reason == null,
                    reason = reason,
                    validUntil = if (reason == null) minOf(now().plusSeconds(3600), account.paid!!.paidThrough).toString() else null,
                    capabilities = if (reason == null) PAID_CAPABILITIES else emptyList(),
                ),
            )
        }
    }
    router.route("POST", "/v1/account/personal/sync/start-over") { request ->
        val proof = request.json(ProofWire.serializer())
        synchronized(state) {
            val user = requireUser(request)
            val account = state.personalAccount(user, now())
            val challenge = consumeProof(proof, AUDIENCE_PERSONAL_START_OVER, user.id)
            val device = state.devices[challenge.deviceId]
            if (device == null || device.personalIdentityId != account.personalIdentityId || device.standing != null) {
                throw Refusal(403, "DEVICE_NOT_APPROVED", "this device holds no place on the account")
            }
            if (!account.paidAt(now())) throw Refusal(403, "PLAN_UPGRADE_REQUIRED", "sync needs a paid plan")
            val space = state.space(account.syncSpaceId)
            val others = account.deviceIds.filter { it != device.id }.mapNotNull { state.devices[it] }
            val removed = others.filter { it.syncState == "ACTIVE" || it.syncState == "KEY_DELIVERY" }.map { it.id }
            val cancelled = others.filter { it.syncState == "PENDING_VERIFICATION" || it.syncState == "PENDING_APPROVAL" }.map { it.id }
            others.forEach { it.syncState = null; it.enrollmentId = null }
            space.reset()
            device.syncState = "ACTIVE"
            space.ensureScope("ACCOUNT_PRIVATE", NIL_UUID)
            account.accountEpoch += 1
            removed.forEach { space.event("DEVICE_REMOVED", device.id, it, now()) }
            ok(
                StartOverWire.serializer(),
                StartOverWire(account.syncSpaceId, device.id, removed, cancelled, account.accountEpoch.toString()),
            )
        }
    }
}

private fun ControlPlaneStandIn.accountWire(account: PersonalAccount): AccountWire {
    val now = now()
    val paid = account.paid
    val entitlement = when {
        paid == null -> EntitlementWire(source = "PENDING", status = "PENDING")
        else -> EntitlementWire(
            source = "DODO",
            status = if (paid.paidThrough.isAfter(now)) "ACTIVE" else "EXPIRED",
            plan = paid.plan.code,
            tier = paid.plan.tier,
            interval = paid.plan.interval,
            paidThrough = paid.paidThrough.toString(),
            capabilities = if (paid.paidThrough.isAfter(now)) PAID_CAPABILITIES else emptyList(),
        )
    }
    val pending = account.intents.values.lastOrNull()?.let { PendingPurchaseWire(it.id, it.plan, it.state) }
    return AccountWire(
        accountVersion = 1,
        personalIdentityId = account.personalIdentityId,
        syncSpaceId = account.syncSpaceId,
        serverTime = now.toString(),
        entitlement = entitlement,
        pendingPurchase = pending,
        // A trial could start in principle, but this stand-in starts none (see the trial route).
        trial = TrialWire(state = if (paid == null) "ELIGIBLE" else "CONVERTED"),
    )
}

private fun ControlPlaneStandIn.devicePlaces(account: PersonalAccount): Int =
    account.paid?.takeIf { it.paidThrough.isAfter(now()) }?.plan?.devicePlaces ?: UNPAID_DEVICE_PLACES

private fun ControlPlaneStandIn.movesInWindow(account: PersonalAccount): List<Instant> {
    val since = now().minus(DEVICE_MOVES_WINDOW_DAYS.toLong(), ChronoUnit.DAYS)
    return account.moves.filter { it.isAfter(since) }
}

private fun ControlPlaneStandIn.devicesWire(account: PersonalAccount, selfId: String): DevicesWire {
    val placed = account.deviceIds.mapNotNull { state.devices[it] }.filter { it.standing == null }
    val limit = devicePlaces(account)
    val moves = movesInWindow(account)
    val self = state.devices[selfId]
    val standing = when {
        self != null && self.personalIdentityId == account.personalIdentityId && self.standing == null -> "REGISTERED"
        self != null && self.personalIdentityId == account.personalIdentityId -> self.standing!!
        placed.size < limit -> "FREE_PLACE"
        else -> "LIMIT_REACHED"
    }
    val replacer = self?.replacedBy?.let { state.devices[it] }
    return DevicesWire(
        devicesVersion = 1,
        serverTime = now().toString(),
        limit = limit,
        used = placed.size,
        moves = MovesWire(
            limit = DEVICE_MOVES_LIMIT,
            usedInWindow = moves.size,
            windowDays = DEVICE_MOVES_WINDOW_DAYS,
            nextAllowedAt = if (moves.size >= DEVICE_MOVES_LIMIT) moves.min().plus(DEVICE_MOVES_WINDOW_DAYS.toLong(), ChronoUnit.DAYS).toString() else null,
        ),
        devices = placed.map { device ->
            val accountState = accountDeviceState(device)
            AccountDeviceWire(device.id, device.displayName, device.platform, accountState, accountState == "AI_ONLY" && device.id != selfId, device.registeredAt.toString(), device.id == selfId)
        },
        self = SelfWire(
            standing = standing,
            replacedBy = if (standing == "REPLACED") replacer?.let { ReplacedByWire(it.displayName, it.platform) } else null,
            replacedAt = if (standing == "REPLACED") self?.replacedAt?.toString() else null,
        ),
    )
}

internal fun accountDeviceState(device: Device): String = when (device.syncState) {
    "ACTIVE", "KEY_DELIVERY" -> "SYNCING"
    "PENDING_VERIFICATION", "PENDING_APPROVAL" -> "JOINING_SYNC"
    else -> "AI_ONLY"
}

/** Gives the challenge's device a place on [account], replacing [replace] when named. */
private fun ControlPlaneStandIn.placeDevice(account: PersonalAccount, challenge: Challenge, replace: String?): Device {
    val existing = state.devices[challenge.deviceId]
    if (existing != null && existing.personalIdentityId == account.personalIdentityId && existing.standing == null) {
        existing.displayName = challenge.displayName
        return existing
    }
    if (existing?.personalIdentityId != null && existing.personalIdentityId != account.personalIdentityId) {
        throw Refusal(409, "ACCOUNT_DEVICE_CONFLICT", "the device is registered to another account")
    }
    val placed = account.deviceIds.mapNotNull { state.devices[it] }.filter { it.standing == null }
    if (replace != null) {
        val target = placed.firstOrNull { it.id == replace } ?: throw Refusal(404, "NOT_FOUND", "no such device on the account")
        if (accountDeviceState(target) != "AI_ONLY") throw Refusal(409, "DEVICE_NOT_REPLACEABLE", "a syncing device can't be replaced")
        if (movesInWindow(account).size >= DEVICE_MOVES_LIMIT) throw Refusal(409, "DEVICE_SWITCH_LIMIT_REACHED", "too many device moves")
    } else if (placed.size >= devicePlaces(account)) {
        throw Refusal(409, "DEVICE_LIMIT_REACHED", "every device place is taken")
    }
    val device = existing ?: Device(challenge.deviceId, challenge.displayName, challenge.platform, challenge.x25519!!, challenge.ed25519!!, now())
        .also { state.devices[it.id] = it }
    device.displayName = challenge.displayName
    device.personalIdentityId = account.personalIdentityId
    device.standing = null
    device.replacedBy = null
    device.replacedAt = null
    if (device.id !in account.deviceIds) account.deviceIds += device.id
    if (replace != null) {
        state.devices[replace]?.apply {
            standing = "REPLACED"
            replacedBy = device.id
            replacedAt = now()
        }
        account.moves += now()
    }
    return device
}

private fun registration(account: PersonalAccount, device: Device) = RegistrationWire(
    personalIdentityId = account.personalIdentityId,
    syncSpaceId = account.syncSpaceId,
    deviceId = device.id,
    participationPurpose = if (device.syncState == "ACTIVE" || device.syncState == "KEY_DELIVERY") "CONTENT" else "AI_ONLY",
)

/**
 * Checks a signed answer to a challenge of [audience]: unused, unexpired, for this device and
 * nonce, signed over the session-challenge transcript by the key the challenge was asked for
 * (or, without one, the device's registered key). Marks the challenge used.
 */
internal fun ControlPlaneStandIn.consumeProof(proof: ProofWire, audience: String, userId: String?, registeredKey: ByteArray? = null): Challenge {
    val challenge = state.challenges[proof.challengeId]
    if (challenge == null || challenge.audience != audience || challenge.userId != userId) {
        throw Refusal(400, "SESSION_CHALLENGE_INVALID", "no such challenge")
    }
    if (challenge.used) throw Refusal(400, "SESSION_CHALLENGE_USED", "the challenge was used")
    if (challenge.expiresAt.isBefore(now())) throw Refusal(400, "SESSION_CHALLENGE_EXPIRED", "the challenge expired")
    val nonce = runCatching { Base64.getUrlDecoder().decode(proof.nonce) }.getOrNull()
    if (challenge.deviceId != proof.deviceId || nonce == null || !nonce.contentEquals(challenge.nonce)) {
        throw Refusal(400, "SESSION_CHALLENGE_INVALID", "the answer does not match the challenge")
    }
    val key = challenge.ed25519 ?: registeredKey ?: throw Refusal(400, "DEVICE_KEY_MISMATCH", "no key to check the answer with")
    val transcript = ProtocolV1Transcripts.sessionChallenge(
        challengeId = challenge.id,
        challengeNonce = challenge.nonce,
        deviceId = DeviceId(challenge.deviceId),
        audience = challenge.audience,
        clientTimestampMillis = proof.clientTimestampMillis,
    )
    val signature = runCatching { Base64.getUrlDecoder().decode(proof.signature) }.getOrNull()
    if (signature == null || !Ed25519.verify(key, transcript, signature)) {
        throw Refusal(401, "SESSION_SIGNATURE_INVALID", "the signature does not verify")
    }
    if (kotlin.math.abs(proof.clientTimestampMillis - now().toEpochMilli()) > CHALLENGE_SECONDS * 1000) {
        throw Refusal(400, "SESSION_CHALLENGE_EXPIRED", "the answer's time is too far off")
    }
    challenge.used = true
    return challenge
}

internal fun key(encoded: String): ByteArray =
    runCatching { Base64.getUrlDecoder().decode(encoded) }.getOrNull()?.takeIf { it.size == 32 }
        ?: throw Refusal(400, "REQUEST_INVALID", "a public key must be 32 bytes, URL-safe base64")

internal fun requireUuid(value: String): String =
    runCatching { java.util.UUID.fromString(value) }.getOrNull()?.let { value }
        ?: throw Refusal(400, "REQUEST_INVALID", "not a UUID: $value")

internal val B64: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()

internal const val NIL_UUID = "00000000-0000-0000-0000-000000000000"
