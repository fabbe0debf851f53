package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountCapability
import com.dordatro.desktop.core.billing.AccountDevice
import com.dordatro.desktop.core.billing.AccountDeviceState
import com.dordatro.desktop.core.billing.AccountDevices
import com.dordatro.desktop.core.billing.AccountEndpoint
import com.dordatro.desktop.core.billing.AccountEntitlement
import com.dordatro.desktop.core.billing.AccountErrorCode
import com.dordatro.desktop.core.billing.AccountException
import com.dordatro.desktop.core.billing.AccountTrial
import com.dordatro.desktop.core.billing.CatalogPlan
import com.dordatro.desktop.core.billing.ClaimTarget
import com.dordatro.desktop.core.billing.CommercialCatalog
import com.dordatro.desktop.core.billing.ControlRegistration
import com.dordatro.desktop.core.billing.DeviceMoves
import com.dordatro.desktop.core.billing.DeviceStanding
import com.dordatro.desktop.core.billing.EntitlementSource
import com.dordatro.desktop.core.billing.EntitlementStatus
import com.dordatro.desktop.core.billing.PendingPurchase
import com.dordatro.desktop.core.billing.PersonalAccountStatus
import com.dordatro.desktop.core.billing.PlanInterval
import com.dordatro.desktop.core.billing.PlanTier
import com.dordatro.desktop.core.billing.PurchaseState
import com.dordatro.desktop.core.billing.RegistrationChallenge
import com.dordatro.desktop.core.billing.RegistrationDevice
import com.dordatro.desktop.core.billing.RegistrationProof
import com.dordatro.desktop.core.billing.ReplacingDevice
import com.dordatro.desktop.core.billing.RouteEligibilityAnswer
import com.dordatro.desktop.core.billing.RouteEligibilityDenial
import com.dordatro.desktop.core.billing.StartedPurchase
import com.dordatro.desktop.core.billing.SyncStartOver
import com.dordatro.desktop.core.billing.TrialState
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import io.ktor.utils.io.readRemaining
import java.time.Instant
import java.util.Base64
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.io.readByteArray
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

// Account endpoint that talks to the account service over HTTP through a Ktor client.
class KtorAccountEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) : AccountEndpoint {
    /**
     * Ignoring unknown keys lets the server add fields without breaking decoding. A missing
     * required field still fails and becomes RESPONSE_INVALID, and the DTO defaults cover the
     * optional ones. Because encodeDefaults is left off, request fields equal to their defaults
     * (null, false) are left out of the JSON.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Uses the URL-safe alphabet without '=' padding. It encodes every outgoing key, nonce and
     * signature, and it pairs with the URL decoder used for the challenge nonce.
     */
    private val base64Url: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()

    override suspend fun resolvePersonal(bearer: String): PersonalAccountStatus {
        val body = send(OP_RESOLVE) {
            httpClient.post(url("/v1/account/personal/resolve")) {
                bearer(bearer)
            }
        }
        return decode(OP_RESOLVE, AccountDto.serializer(), body).toDomain(OP_RESOLVE)
    }

    override suspend fun personalStatus(bearer: String): PersonalAccountStatus? {
        // A missing personal account is reported as NOT_FOUND and maps to null; every other
        // failure propagates unchanged.
        val body = try {
            send(OP_STATUS) {
                httpClient.get(url("/v1/account/personal")) {
                    bearer(bearer)
                }
            }
        } catch (ex: AccountException) {
            // The code comes from send's mapping, where 401 and 5xx or retryable bodies are
            // decided before fromWire. Only a non-5xx, non-401 rejection whose body code maps to
            // NOT_FOUND yields null.
            if (ex.code == AccountErrorCode.NOT_FOUND) return null else throw ex
        }
        return decode(OP_STATUS, AccountDto.serializer(), body).toDomain(OP_STATUS)
    }

    override suspend fun catalog(): CommercialCatalog {
        val body = send("commercial_catalog") { httpClient.get(url("/v1/commercial/catalog")) }
        val dto = decode<CatalogDto>("commercial_catalog", CatalogDto.serializer(), body)
        return CommercialCatalog(
            catalogVersion = dto.catalogVersion,
            currency = dto.currency,
            creditsPerUsd = dto.creditsPerUsd,
            plans = dto.plans.mapNotNull { row ->
                row.toDomain()
            },
        )
    }

    override suspend fun startPurchase(
        bearer: String,
        planCode: String,
    ): StartedPurchase {
        val body = send("purchase_start") {
            httpClient.post(url("/v1/account/personal/purchase-intents")) {
                bearer(bearer)
                contentType(ContentType.Application.Json)
                setBody(
                    json.encodeToString(
                        PurchaseRequestDto.serializer(),
                        PurchaseRequestDto(plan = planCode),
                    ),
                )
            }
        }
        val dto = decode<PurchaseDto>("purchase_start", PurchaseDto.serializer(), body)
        // PurchaseDto is shared with purchaseState, which never reads the URL, so the field is
        // optional on the wire. It is required here, and its absence counts as a malformed reply.
        val handoff = dto.handoffUrl ?: throw malformed("purchase_start")
        // Only an http(s) URL is accepted as the handoff target.
        if (!handoff.startsWith("https://") && !handoff.startsWith("http://")) {
            throw malformed("purchase_start")
        }
        // An unrecognised purchase state becomes PurchaseState.UNKNOWN instead of failing the
        // call.
        return StartedPurchase(
            intentId = dto.intentId,
            planCode = dto.plan,
            state = purchaseState(dto.state),
            handoffUrl = handoff,
        )
    }


    override suspend fun purchaseState(bearer: String, intentId: String): PurchaseState {
        val body = send("purchase_state") {
            // The intent id is path-encoded so it stays inside one path segment. For example,
            // "a/b" is sent as "a%2Fb" rather than adding a route level.
            httpClient.get(url("/v1/account/personal/purchase-intents/" + intentId.encodeURLPathPart())) {
                this.bearer(bearer)
            }
        }
        // Only the state is used; the intent id, plan and any handoff URL in the reply are
        // discarded.
        return purchaseState(decode("purchase_state", PurchaseDto.serializer(), body).state)
    }

    /**
     * A null claim gives a null purpose and replaceDeviceId, which are omitted from the request
     * body. A claim sends purpose "CLAIM" and forwards its replaceDeviceId, which may itself be
     * null.
     */
    override suspend fun registrationChallenge(
        bearer: String,
        device: RegistrationDevice,
        claim: ClaimTarget?,
    ): RegistrationChallenge =
        challenge(bearer, device, purpose = claim?.let { "CLAIM" }, replaceDeviceId = claim?.replaceDeviceId)

    /**
     * A start-over challenge never names a device to replace.
     */
    override suspend fun startOverChallenge(
        bearer: String,
        device: RegistrationDevice,
    ): RegistrationChallenge = challenge(bearer, device, purpose = "START_OVER", replaceDeviceId = null)

    /**
     * Shared by registrationChallenge and startOverChallenge. Only purpose and replaceDeviceId
     * vary, and both public keys go out as unpadded base64url text.
     */
    private suspend fun challenge(
        bearer: String,
        device: RegistrationDevice,
        purpose: String?,
        replaceDeviceId: String?,
    ): RegistrationChallenge {
        val body = send("device_register_challenge") {
            httpClient.post(url("/v1/account/personal/devices/challenge")) {
                this.bearer(bearer)
                contentType(ContentType.Application.Json)
                setBody(
                    json.encodeToString(
                        ChallengeRequestDto.serializer(),
                        ChallengeRequestDto(
                            deviceId = device.deviceId,
                            displayName = device.displayName,
                            platform = device.platform,
                            x25519PublicKey = base64Url.encodeToString(device.x25519PublicKey),
                            ed25519PublicKey = base64Url.encodeToString(device.ed25519PublicKey),
                            purpose = purpose,
                            replaceDeviceId = replaceDeviceId,
                        ),
                    ),
                )
            }
        }
        val dto = decode("device_register_challenge", ChallengeDto.serializer(), body)
        // The nonce must be valid base64url. A standard-alphabet '+' or '/' is rejected, and the
        // decoder error is kept as the cause of the RESPONSE_INVALID exception.
        val nonceBytes = runCatching { Base64.getUrlDecoder().decode(dto.nonce) }
            .getOrElse { throw malformed("device_register_challenge", it) }
        return RegistrationChallenge(
            challengeId = dto.challengeId,
            nonce = nonceBytes,
            audience = dto.audience,
        )
    }

    /**
     * Sends the same RegisterRequestDto body as commitRegistration; only the path and the response
     * shape differ.
     */
    override suspend fun startSyncOver(
        bearer: String,
        proof: RegistrationProof,
    ): SyncStartOver {
        val raw = send("sync_start_over") {
            httpClient.post(url("/v1/account/personal/sync/start-over")) {
                this.bearer(bearer)
                contentType(ContentType.Application.Json)
                setBody(
                    json.encodeToString(
                        RegisterRequestDto.serializer(),
                        RegisterRequestDto(
                            challengeId = proof.challengeId,
                            deviceId = proof.deviceId,
                            nonce = base64Url.encodeToString(proof.nonce),
                            clientTimestampMillis = proof.clientTimestampMillis,
                            signature = base64Url.encodeToString(proof.signature),
                        ),
                    ),
                )
            }
        }
        // Missing removedDeviceIds or cancelledJoinDeviceIds arrays decode as empty lists, so the
        // caller always gets lists and never null.
        val parsed = decode("sync_start_over", StartOverDto.serializer(), raw)
        return SyncStartOver(
            syncSpaceId = parsed.syncSpaceId,
            deviceId = parsed.deviceId,
            removedDeviceIds = parsed.removedDeviceIds,
            cancelledJoinDeviceIds = parsed.cancelledJoinDeviceIds,
        )
    }

    /**
     * Turns a signed proof into a registration. The nonce and signature bytes are re-encoded as
     * base64url exactly as in startSyncOver.
     */
    override suspend fun commitRegistration(
        bearer: String,
        proof: RegistrationProof,
    ): ControlRegistration {
        val raw = send("device_register_commit") {
            httpClient.post(url("/v1/account/personal/devices/register")) {
                this.bearer(bearer)
                contentType(ContentType.Application.Json)
                setBody(
                    json.encodeToString(
                        RegisterRequestDto.serializer(),
                        RegisterRequestDto(
                            challengeId = proof.challengeId,
                            deviceId = proof.deviceId,
                            nonce = base64Url.encodeToString(proof.nonce),
                            clientTimestampMillis = proof.clientTimestampMillis,
                            signature = base64Url.encodeToString(proof.signature),
                        ),
                    ),
                )
            }
        }
        val response = decode("device_register_commit", RegistrationDto.serializer(), raw)
        return ControlRegistration(
            personalIdentityId = response.personalIdentityId,
            syncSpaceId = response.syncSpaceId,
            deviceId = response.deviceId,
            participationPurpose = response.participationPurpose,
        )
    }


    /**
     * Like personalStatus, a NOT_FOUND rejection maps to null. The deviceId goes as a query
     * parameter, which the URL builder encodes.
     */
    override suspend fun accountDevices(bearer: String, deviceId: String): AccountDevices? {
        val body = try {
            send("account_devices") {
                httpClient.get(url("/v1/account/personal/devices")) {
                    bearer(bearer)
                    url { parameters.append("deviceId", deviceId) }
                }
            }
        } catch (exception: AccountException) {
            return if (exception.code == AccountErrorCode.NOT_FOUND) null else throw exception
        }
        val dto = decode("account_devices", DevicesDto.serializer(), body)
        // Any devicesVersion other than 1 fails as RESPONSE_INVALID, so the fields below are read
        // only under version 1.
        if (dto.devicesVersion != 1) throw malformed("account_devices")
        // A `standing` token this build does not know falls back to UNKNOWN.
        val standing = SERVER_STANDINGS.firstOrNull { it.name == dto.self.standing }
            ?: DeviceStanding.UNKNOWN
        // replacedBy and replacedAt are surfaced only when the standing is REPLACED; for any other
        // standing they are dropped even if the server sent them.
        val replacedBy = dto.self.replacedBy
        // A negative moves limit becomes null, so -1 yields null while 0 stays 0. Every timestamp
        // here goes through instant, so one unparsable value fails the whole call.
        return AccountDevices(
            serverTime = instant("account_devices", dto.serverTime),
            limit = dto.limit,
            used = dto.used,
            moves = DeviceMoves(
                limit = dto.moves.limit.takeIf { it >= 0 },
                usedInWindow = dto.moves.usedInWindow,
                windowDays = dto.moves.windowDays,
                nextAllowedAt = dto.moves.nextAllowedAt?.let { instant("account_devices", it) },
            ),
            devices = dto.devices.map {
                // Device states are matched by exact enum name, so "ai_only" in lower case falls
                // back to UNKNOWN, which also blocks replaceable.
                val state = AccountDeviceState.entries.firstOrNull { entry -> entry.name == it.state }
                    ?: AccountDeviceState.UNKNOWN
                AccountDevice(
                    deviceId = it.deviceId,
                    displayName = it.displayName,
                    platform = it.platform,
                    state = state,
                    // Only a device in the AI_ONLY state is ever reported as replaceable.
                    replaceable = it.replaceable && state == AccountDeviceState.AI_ONLY,
                    registeredAt = instant("account_devices", it.registeredAt),
                    isSelf = it.isSelf,
                )
            },
            standing = standing,
            replacedBy = if (standing == DeviceStanding.REPLACED) {
                // A REPLACED standing without replacedBy details yields null rather than an empty
                // ReplacingDevice.
                replacedBy?.let { ReplacingDevice(it.displayName, it.platform) }
            } else {
                null
            },
            replacedAt = if (standing == DeviceStanding.REPLACED) dto.self.replacedAt?.let { instant("account_devices", it) } else null,
        )
    }


    /**
     * The ClaimRequestDto arguments are positional, so their order must match the constructor:
     * challengeId, deviceId, nonce, timestamp, signature, replaceDeviceId, final. A false final
     * equals the default and is left out of the body.
     */
    override suspend fun commitClaim(
        bearer: String,
        proof: RegistrationProof,
        target: ClaimTarget,
    ): ControlRegistration {
        val body = send("device_claim_commit") {
            httpClient.post(url("/v1/account/personal/devices/claim")) {
                bearer(bearer)
                contentType(ContentType.Application.Json)
                setBody(
                    json.encodeToString(
                        ClaimRequestDto.serializer(),
                        ClaimRequestDto(
                            proof.challengeId,
                            proof.deviceId,
                            base64Url.encodeToString(proof.nonce),
                            proof.clientTimestampMillis,
                            base64Url.encodeToString(proof.signature),
                            target.replaceDeviceId,
                            target.final,
                        ),
                    ),
                )
            }
        }
        // The claim reply has the same shape as a registration commit and maps field by field in
        // the same order.
        val dto = decode("device_claim_commit", RegistrationDto.serializer(), body)
        return ControlRegistration(
            dto.personalIdentityId,
            dto.syncSpaceId,
            dto.deviceId,
            dto.participationPurpose,
        )
    }

    override suspend fun startTrial(bearer: String, deviceId: String): AccountTrial =
        (
            decode(
                "start_trial",
                TrialDto.serializer(),
                send("start_trial") {
                    httpClient.post(url("/v1/account/personal/trial")) {
                        bearer(bearer)
                        contentType(ContentType.Application.Json)
                        setBody(
                            json.encodeToString(
                                TrialRequestDto.serializer(),
                                TrialRequestDto(deviceId),
                            ),
                        )
                    }
                },
            )
        ).toDomain("start_trial")

    override suspend fun routeEligibility(
        bearer: String,
        deviceId: String,
    ): RouteEligibilityAnswer {
        // The operation name doubles as the log tag for every failure raised below.
        val op = "route_eligibility"
        val text =
            send(op) {
                httpClient.get(url("/v1/account/personal/eligibility")) {
                    bearer(bearer)
                    url { parameters.append("deviceId", deviceId) }
                }
            }
        val dto = decode(op, EligibilityDto.serializer(), text)
        // Any eligibilityVersion other than 1 fails as RESPONSE_INVALID.
        if (dto.eligibilityVersion != 1) throw malformed(op)
        // validUntil is parsed even when the answer is negative, so a malformed value fails the
        // call either way.
        val validUntil = dto.validUntil?.let { instant(op, it) }
        // An answer without an expiry is treated as not eligible.
        val eligible = dto.eligible && validUntil != null
        val reason =
            if (eligible) {
                null
            } else {
                // A missing or unrecognised reason becomes UNKNOWN. For example, eligible true
                // with no validUntil yields a denial taken from dto.reason, usually null, and
                // therefore UNKNOWN.
                RouteEligibilityDenial.entries.find { it.name == dto.reason }
                    ?: RouteEligibilityDenial.UNKNOWN
            }
        return RouteEligibilityAnswer(
            eligible = eligible,
            denial = reason,
            serverTime = instant(op, dto.serverTime),
            validUntil = if (eligible) validUntil else null,
            // Capabilities are honored only for an eligible answer; unknown ones are dropped.
            capabilities =
                if (eligible) {
                    dto.capabilities.mapNotNull(AccountCapability::fromWire).toSet()
                } else {
                    emptySet()
                },
        )
    }

    /**
     * Runs [block], reads the response body and returns it on success. A
     * transport failure or a rejected status is turned into an
     * [AccountException] and logged with the operation name.
     */
    private suspend fun send(
        operation: String,
        block: suspend () -> HttpResponse,
    ): String {
        val response =
            try {
                block()
            } catch (cancelled: CancellationException) {
                // Cancellation passes through unchanged; only transport failure is a network error.
                throw cancelled
            } catch (failure: Exception) {
                logger.warn("account_network_failure", "operation" to operation)
                throw AccountException(
                    AccountErrorCode.NETWORK_UNAVAILABLE,
                    "account network failure",
                    failure,
                )
            }
        // The body is read before the status check because a rejection's error code lives in it.
        // Reading happens outside the try, so a failure while reading is not turned into
        // NETWORK_UNAVAILABLE.
        val body = readBodyBounded(operation, response)
        if (response.status.isSuccess()) return body

        // An error body that is not the expected JSON is ignored. The code then comes from
        // fromWire(null) unless the status decides first.
        val error =
            runCatching { json.decodeFromString(ErrorBodyDto.serializer(), body) }
                .getOrNull()
        val status = response.status.value
        // The branch order decides the code. A 503 gives SERVER_UNAVAILABLE, and so does a 401
        // whose body says retryable true, since the first branch wins. A 404 uses fromWire on the
        // body code.
        val code =
            when {
                status >= 500 || error?.retryable == true -> AccountErrorCode.SERVER_UNAVAILABLE
                status == 401 -> AccountErrorCode.NOT_SIGNED_IN
                else -> AccountErrorCode.fromWire(error?.code)
            }
        // Only the operation, numeric status and mapped code name are logged, never the body.
        logger.warn(
            "account_rejected",
            "operation" to operation,
            "status" to status,
            "code" to code.name,
        )
        // The server's own text is not carried into the exception.
        throw AccountException(code, "account request rejected")
    }


    /**
     * The body size limit applies to error replies too. An oversized rejection surfaces as
     * RESPONSE_INVALID, not as its status-based code.
     */
    private suspend fun readBodyBounded(operation: String, response: HttpResponse): String {
        val channel = response.bodyAsChannel()
        // Read one byte past the limit so an oversized body can be detected.
        val packet = channel.readRemaining(MAX_RESPONSE_BODY_BYTES + 1L).readByteArray()
        // With a limit of 1048576, a body of exactly 1048576 bytes passes, while 1048577 or more
        // reads as 1048577 and is rejected. Accepted bytes are decoded as UTF-8, with malformed
        // sequences replaced rather than raising an error.
        if (packet.size > MAX_RESPONSE_BODY_BYTES) {
            logger.warn("account_oversized_response", "operation" to operation)
            throw AccountException(AccountErrorCode.RESPONSE_INVALID, "account response too large")
        }
        return packet.decodeToString()
    }

    /**
     * Any exception from parsing, including a missing required field or a wrong JSON type, becomes
     * RESPONSE_INVALID with the original as cause.
     */
    private fun <T> decode(operation: String, serializer: DeserializationStrategy<T>, body: String): T =
        try {
            json.decodeFromString(serializer, body)
        } catch (error: Exception) {
            throw malformed(operation, error)
        }

    /**
     * Returns rather than throws so callers can write "throw malformed(...)". The warning is
     * logged at construction, once per malformed reply.
     */
    private fun malformed(operation: String, cause: Throwable? = null): AccountException {
        logger.warn("account_malformed", "operation" to operation)
        return AccountException(AccountErrorCode.RESPONSE_INVALID, "malformed account response", cause)
    }

    /**
     * Expects an ISO-8601 instant such as one ending in Z. A bare date without a time fails and
     * becomes RESPONSE_INVALID.
     */
    private fun instant(operation: String, raw: String): Instant =
        runCatching { Instant.parse(raw) }.getOrElse { throw malformed(operation, it) }

    /**
     * The version is checked before anything is parsed. Unknown source and status fall back to
     * UNKNOWN, but an unknown tier or interval becomes null, and a missing trial becomes
     * AccountTrial.UNKNOWN.
     */
    private fun AccountDto.toDomain(operation: String): PersonalAccountStatus {
        if (accountVersion != SUPPORTED_ACCOUNT_VERSION) throw malformed(operation)
        val paidThrough = entitlement.paidThrough?.let { instant(operation, it) }
        return PersonalAccountStatus(
            personalIdentityId = personalIdentityId,
            syncSpaceId = syncSpaceId,
            entitlement = AccountEntitlement(
                source = EntitlementSource.entries.firstOrNull { it.name == entitlement.source } ?: EntitlementSource.UNKNOWN,
                status = EntitlementStatus.entries.firstOrNull { it.name == entitlement.status } ?: EntitlementStatus.UNKNOWN,
                planCode = entitlement.plan,
                tier = entitlement.tier?.let { raw -> PlanTier.entries.firstOrNull { it.name == raw } },
                interval = entitlement.interval?.let { raw -> PlanInterval.entries.firstOrNull { it.name == raw } },
                paidThrough = paidThrough,
                capabilities = entitlement.capabilities.mapNotNull(AccountCapability::fromWire).toSet(),
            ),
            pendingPurchase = pendingPurchase?.let {
                // A pending purchase with an unknown state is kept, with PurchaseState.UNKNOWN.
                PendingPurchase(it.intentId, it.plan, purchaseState(it.state))
            },
            serverTime = instant(operation, serverTime),
            trial = trial?.toDomain(operation) ?: AccountTrial.UNKNOWN,
        )
    }

    /**
     * Shared by startTrial and the trial nested in AccountDto. Absent timestamps stay null, while
     * present ones must parse.
     */
    private fun TrialDto.toDomain(operation: String): AccountTrial =
        AccountTrial(
            state = TrialState.entries.firstOrNull { it.name == state } ?: TrialState.UNKNOWN,
            startedAt = startedAt?.let { instant(operation, it) },
            endsAt = endsAt?.let { instant(operation, it) },
        )

    /**
     * Returns null to drop a plan instead of failing the catalog. Scope must be exactly "PERSONAL"
     * or "TEAM": "TEAM" gives personalScope false, while "team" in lower case drops the plan.
     */
    private fun CatalogPlanDto.toDomain(): CatalogPlan? {
        val planTier = PlanTier.entries.firstOrNull { it.name == tier } ?: return null
        val planInterval = PlanInterval.entries.firstOrNull { it.name == interval } ?: return null
        if (scope != "PERSONAL" && scope != "TEAM") return null
        return CatalogPlan(
            code = code,
            personalScope = scope == "PERSONAL",
            tier = planTier,
            interval = planInterval,
            amountMinor = amountMinor,
            monthlyEquivalentMinor = monthlyEquivalentMinor,
            perSeat = perSeat,
            includedUsageMicroUsdPerMonth = includedUsageMicroUsdPerMonth,
            purchasable = purchasable,
        )
    }

    /**
     * Purchase state matching is exact by enum name; anything else, including an empty string, is
     * UNKNOWN.
     */
    private fun purchaseState(raw: String): PurchaseState =
        PurchaseState.entries.firstOrNull { it.name == raw } ?: PurchaseState.UNKNOWN

    /**
     * The token is inserted as given, with no trimming or checking.
     */
    private fun HttpRequestBuilder.bearer(token: String) {
        header(HttpHeaders.Authorization, "Bearer $token")
    }

    /**
     * Trailing slashes on the base are removed before the path is added. For example, a base
     * ending "api//" plus "/v1/x" gives "api/v1/x" with a single slash.
     */
    private fun url(path: String): String = baseUrl.trimEnd('/') + path

    /**
     * Every field is required, so a catalog missing one fails as a whole rather than per plan.
     */
    @Serializable
    private data class CatalogDto(
        val catalogVersion: Int,
        val currency: String,
        val creditsPerUsd: Long,
        val plans: List<CatalogPlanDto>,
    )

    @Serializable
    private data class CatalogPlanDto(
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

    /**
     * pendingPurchase and trial may be absent; every other field is required.
     */
    @Serializable
    private data class AccountDto(
        val accountVersion: Int,
        val personalIdentityId: String,
        val syncSpaceId: String,
        val serverTime: String,
        val entitlement: EntitlementDto,
        val pendingPurchase: PendingPurchaseDto? = null,
        val trial: TrialDto? = null,
    )

    /**
     * nonce is base64url text that challenge decodes into bytes.
     */
    @Serializable
    private data class ChallengeDto(
        val challengeId: String,
        val nonce: String,
        val audience: String,
    )

    /**
     * Null purpose and replaceDeviceId are omitted from the JSON, not sent as null.
     */
    @Serializable
    private data class ChallengeRequestDto(
        val deviceId: String,
        val displayName: String,
        val platform: String,
        val x25519PublicKey: String,
        val ed25519PublicKey: String,
        val purpose: String? = null,
        val replaceDeviceId: String? = null,
    )

    /**
     * The SerialName pins the JSON key to "final" whatever the property is called.
     */
    @Serializable
    private data class ClaimRequestDto(
        val challengeId: String,
        val deviceId: String,
        val nonce: String,
        val clientTimestampMillis: Long,
        val signature: String,
        val replaceDeviceId: String? = null,
        @SerialName("final") val final: Boolean = false,
    )

    /** The wire shape of one device on the account. */
    @Serializable
    private data class DeviceDto(
        val deviceId: String,
        val displayName: String,
        val platform: String,
        val state: String,
        val replaceable: Boolean,
        val registeredAt: String,
        val isSelf: Boolean,
    )

    /**
     * All fields are required, so a reply without self or moves fails decoding.
     */
    @Serializable
    private data class DevicesDto(
        val devicesVersion: Int, val serverTime: String,
        val limit: Int, val used: Int,
        val moves: MovesDto, val devices: List<DeviceDto>,
        val self: SelfDto,
    )

    /**
     * Only eligibilityVersion, serverTime and eligible are required; capabilities default to
     * empty.
     */
    @Serializable
    private data class EligibilityDto(
        val eligibilityVersion: Int,
        val serverTime: String,
        val eligible: Boolean,
        val reason: String? = null,
        val validUntil: String? = null,
        val capabilities: List<String> = emptyList(),
    )

    /**
     * source and status are required strings; the plan details and capabilities are optional.
     */
    @Serializable
    private data class EntitlementDto(
        val source: String,
        val status: String,
        val plan: String? = null,
        val tier: String? = null,
        val interval: String? = null,
        val paidThrough: String? = null,
        val capabilities: List<String> = emptyList(),
    )

    /**
     * Both fields have defaults, so "{}" or a body with other keys still decodes.
     */
    @Serializable
    private data class ErrorBodyDto(val code: String? = null, val retryable: Boolean = false)

    /**
     * limit may be negative on the wire; the mapper turns a negative value into null.
     */
    @Serializable
    private data class MovesDto(
        val limit: Int,
        val usedInWindow: Int,
        val windowDays: Int,
        val nextAllowedAt: String? = null,
    )

    /** Outcome of initiating a purchase. */
    @Serializable
    private data class PurchaseDto(val intentId: String, val plan: String, val state: String, val handoffUrl: String? = null)

    /**
     * Mirrors PurchaseDto without the handoff URL; used only inside AccountDto.
     */
    @Serializable
    private data class PendingPurchaseDto(val intentId: String, val plan: String, val state: String)

    /** Serializable request body for the purchase endpoint. */
    @Serializable
    private data class PurchaseRequestDto(
        val plan: String,
    )

    /** Serializable request body for the device registration endpoint. */
    @Serializable
    private data class RegisterRequestDto(
        val challengeId: String,
        val deviceId: String,
        val nonce: String,
        val clientTimestampMillis: Long,
        val signature: String,
    )

/**
 * Shared by the register and claim commits, whose replies have the same shape.
 */
@Serializable private data class RegistrationDto(
val personalIdentityId: String,
val syncSpaceId: String,
val deviceId: String,
val participationPurpose: String,
)

/**
 * Read only when the standing is REPLACED.
 */
@Serializable private data class ReplacedByDto(val displayName: String, val platform: String)

    // This device's standing as reported by the server, with replacement details when present.
    @Serializable private data class SelfDto(
        val standing: String,
        val replacedBy: ReplacedByDto? = null,
        val replacedAt: String? = null,
    )

    /**
     * Decoded from the start-over reply; the list fields default to empty when absent.
     */
    @Serializable private data class StartOverDto(
        val syncSpaceId: String,
        val deviceId: String,
        val removedDeviceIds: List<String> = emptyList(),
        val cancelledJoinDeviceIds: List<String> = emptyList(),
        val accountEpoch: String? = null,
    )

    /**
     * Request body for starting a trial, carrying only the device id.
     */
    @Serializable private data class TrialRequestDto(val deviceId: String)
    /**
     * startedAt and endsAt are ISO-8601 text, parsed by instant only when present.
     */
    @Serializable private data class TrialDto(
        val state: String,
        val startedAt: String? = null,
        val endsAt: String? = null,
    )

    /**
     * The operation names are the tags written to logs and carried through send, decode and
     * malformed.
     */
    private companion object {
        const val OP_CATALOG = "commercial_catalog"
        const val OP_START_PURCHASE = "purchase_start"
        const val OP_PURCHASE_STATE = "purchase_state"
        const val OP_CHALLENGE = "device_register_challenge"
        const val OP_REGISTER = "device_register_commit"
        const val OP_DEVICES = "account_devices"
        const val OP_CLAIM = "device_claim_commit"
        const val OP_ELIGIBILITY = "route_eligibility"
        const val OP_START_TRIAL = "start_trial"
        const val OP_START_OVER = "sync_start_over"

        // Payload versions this client understands.
        const val SUPPORTED_ACCOUNT_VERSION = 1
        const val SUPPORTED_ELIGIBILITY_VERSION = 1
        const val SUPPORTED_DEVICES_VERSION = 1
        // Only these five standing names are accepted from the server. Any other DeviceStanding
        // member can only arise as the UNKNOWN fallback, never by name.
        val SERVER_STANDINGS = listOf(
            DeviceStanding.REGISTERED,
            DeviceStanding.FREE_PLACE,
            DeviceStanding.LIMIT_REACHED,
            DeviceStanding.REPLACED,
            DeviceStanding.REMOVED,
        )

        const val SERVER_ERROR_START = 500

        const val PURPOSE_CLAIM = "CLAIM"
        const val PURPOSE_START_OVER = "START_OVER"
        const val UNAUTHORIZED = 401
        // 1048576 bytes is 1024 × 1024, the largest response body readBodyBounded accepts.
        const val MAX_RESPONSE_BODY_BYTES = 1048576
        const val OP_RESOLVE = "account_resolve"
        const val OP_STATUS = "account_status"
    }

}
