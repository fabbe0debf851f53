package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountCapability
import com.dordatro.desktop.core.billing.AccountEndpoint
import com.dordatro.desktop.core.billing.AccountEntitlement
import com.dordatro.desktop.core.billing.AccountErrorCode
import com.dordatro.desktop.core.billing.AccountException
import com.dordatro.desktop.core.billing.AccountTrial
import com.dordatro.desktop.core.billing.CatalogPlan
import com.dordatro.desktop.core.billing.EntitlementSource
import com.dordatro.desktop.core.billing.EntitlementStatus
import com.dordatro.desktop.core.billing.PendingPurchase
import com.dordatro.desktop.core.billing.PersonalAccountStatus
import com.dordatro.desktop.core.billing.PlanInterval
import com.dordatro.desktop.core.billing.PlanTier
import com.dordatro.desktop.core.billing.PurchaseState
import com.dordatro.desktop.core.billing.TrialState
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.utils.io.readRemaining
import java.time.Instant
import kotlinx.io.readByteArray
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

// Helpers that read bounded response bodies, decode JSON, and map wire DTOs to domain types.
class KtorAccountEndpoint(
    private val baseUrl: String,
    private val logger: Logger,
) : AccountEndpoint {

    /**
     * Extra fields sent by the server are ignored, while missing required fields still fail
     * decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private suspend fun readBodyBounded(operation: String, response: HttpResponse): String {
        val channel = response.bodyAsChannel()
        // Read one byte past the limit so an oversized body can be detected.
        val packet = channel.readRemaining(MAX_RESPONSE_BYTES + 1L).readByteArray()
        // Bodies up to exactly 1,048,576 bytes pass; 1,048,577 bytes read means the body was
        // larger, so it is rejected rather than cut short.
        if (packet.size > MAX_RESPONSE_BYTES) {
            logger.warn("account_oversized_response", "operation" to operation)
            throw AccountException(AccountErrorCode.RESPONSE_INVALID, "account response too large")
        }
        // Decoded as UTF-8, and invalid byte sequences are replaced rather than thrown.
        return packet.decodeToString()
    }

    private fun <T> decode(operation: String, serializer: DeserializationStrategy<T>, body: String): T =
        try {
            json.decodeFromString(serializer, body)
        } catch (error: Exception) {
            // Any decode failure becomes RESPONSE_INVALID, with the original error kept as the
            // cause.
            throw malformed(operation, error)
        }

    private fun malformed(operation: String, cause: Throwable? = null): AccountException {
        logger.warn("account_malformed", "operation" to operation)
        return AccountException(AccountErrorCode.RESPONSE_INVALID, "malformed account response", cause)
    }

    /**
     * An unparseable timestamp becomes RESPONSE_INVALID instead of escaping as a parse exception.
     */
    private fun instant(operation: String, raw: String): Instant =
        runCatching { Instant.parse(raw) }.getOrElse { throw malformed(operation, it) }

    /**
     * Unknown source and status strings map to UNKNOWN, unknown tier and interval map to null, and
     * capabilities for which fromWire yields null are dropped.
     */
    private fun AccountDto.toDomain(operation: String): PersonalAccountStatus {
        // Any accountVersion other than 1 is rejected before any field is mapped, so a differently
        // shaped account is never partly read.
        if (accountVersion != SUPPORTED_ACCOUNT_VERSION) throw malformed(operation)
        val paidThrough = entitlement.paidThrough?.let { instant(operation, it) }
        return PersonalAccountStatus(
            personalIdentityId = personalIdentityId,
            syncSpaceId = syncSpaceId,
            entitlement = AccountEntitlement(
                source = EntitlementSource.entries.firstOrNull { it.name == entitlement.source } ?: EntitlementSource.UNKNOWN,
                status = EntitlementStatus.entries.firstOrNull { it.name == entitlement.status } ?: EntitlementStatus.UNKNOWN,
                plan = entitlement.plan,
                tier = entitlement.tier?.let { raw -> PlanTier.entries.firstOrNull { it.name == raw } },
                interval = entitlement.interval?.let { raw -> PlanInterval.entries.firstOrNull { it.name == raw } },
                paidThrough = paidThrough,
                capabilities = entitlement.capabilities.mapNotNull(AccountCapability::fromWire).toSet(),
            ),
            pendingPurchase = pendingPurchase?.let {
                // A state string with no matching PurchaseState becomes UNKNOWN.
                PendingPurchase(it.intentId, it.plan, purchaseState(it.state))
            },
            serverTime = instant(operation, serverTime),
            trial = trial?.toDomain(operation) ?: AccountTrial.UNKNOWN,
        )
    }

    /**
     * Missing timestamps stay null, but a present timestamp that cannot be parsed fails the whole
     * account.
     */
    private fun TrialDto.toDomain(operation: String): AccountTrial =
        AccountTrial(
            state = TrialState.entries.firstOrNull { it.name == state } ?: TrialState.UNKNOWN,
            startedAt = startedAt?.let { instant(operation, it) },
            endsAt = endsAt?.let { instant(operation, it) },
        )

    private fun CatalogPlanDto.toDomain(): CatalogPlan? {
        // Plans with an unrecognised tier, interval or scope map to null instead of throwing, so
        // one unknown plan does not fail the whole catalog.
        val planTier = PlanTier.entries.firstOrNull { it.name == tier } ?: return null
        val planInterval = PlanInterval.entries.firstOrNull { it.name == interval } ?: return null
        if (scope != "PERSONAL" && scope != "TEAM") return null
        return CatalogPlan(
            code = code,
            personal = scope == "PERSONAL",
            tier = planTier,
            interval = planInterval,
            amountMinor = amountMinor,
            monthlyEquivalentMinor = monthlyEquivalentMinor,
            perSeat = perSeat,
            includedUsageMicroUsdPerMonth = includedUsageMicroUsdPerMonth,
            purchasable = purchasable,
        )
    }

    private fun purchaseState(raw: String): PurchaseState =
        PurchaseState.entries.firstOrNull { it.name == raw } ?: PurchaseState.UNKNOWN

    private fun HttpRequestBuilder.bearer(token: String) {
        header(HttpHeaders.Authorization, "Bearer $token")
    }

    /**
     * Trailing slashes on the base are dropped and path is appended as is, so path should begin
     * with a slash.
     */
    private fun url(path: String): String = baseUrl.trimEnd('/') + path

    @Serializable private data class CatalogPlanDto(val code: String, val scope: String, val tier: String, val interval: String, val amountMinor: Long, val monthlyEquivalentMinor: Long, val perSeat: Boolean, val includedUsageMicroUsdPerMonth: Long? = null, val purchasable: Boolean)

    @Serializable private data class AccountDto(val accountVersion: Int, val personalIdentityId: String, val syncSpaceId: String, val entitlement: EntitlementDto, val pendingPurchase: PendingPurchaseDto? = null, val serverTime: String, val trial: TrialDto? = null)

    @Serializable private data class EntitlementDto(val source: String, val status: String, val plan: String, val tier: String? = null, val interval: String? = null, val paidThrough: String? = null, val capabilities: List<String> = emptyList())

    @Serializable private data class PendingPurchaseDto(val intentId: String, val plan: String, val state: String)

    @Serializable private data class TrialDto(val state: String, val startedAt: String? = null, val endsAt: String? = null)

    private companion object {
        /**
         * 1 MiB, which is 1024 × 1024 bytes.
         */
        const val MAX_RESPONSE_BYTES = 1_048_576
        const val SUPPORTED_ACCOUNT_VERSION = 1
    }
}
