package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountCapability
import com.dordatro.desktop.core.billing.AccountEndpoint
import com.dordatro.desktop.core.billing.AccountErrorCode
import com.dordatro.desktop.core.billing.AccountException
import com.dordatro.desktop.core.billing.RouteEligibilityAnswer
import com.dordatro.desktop.core.billing.RouteEligibilityDenial
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.coroutines.cancellation.CancellationException

internal class KtorAccountEndpoint(
    private val httpClient: HttpClient,
    private val logger: Logger,
    private val json: Json = Json {
        coerceInputValues = true
        encodeDefaults = false
        /**
         * Extra fields from the server are ignored, so new fields do not break decoding.
         */
        ignoreUnknownKeys = true
        explicitNulls = false
    },
) : AccountEndpoint {
    @Serializable
    private class EligibilityDto(
        val eligibilityVersion: Int,
        val eligible: Boolean,
        val serverTime: String,
        val validUntil: String? = null,
        val reason: String? = null,
        val capabilities: List<String> = emptyList(),
    )

    override suspend fun routeEligibility(
        bearer: String,
        deviceId: String,
    ): RouteEligibilityAnswer {
        val op = "route_eligibility"
        val text =
            send(op) {
                httpClient.get(url("/v1/account/personal/eligibility")) {
                    bearer(bearer)
                    url { parameters.append("deviceId", deviceId) }
                }
            }
        val dto = decode(op, EligibilityDto.serializer(), text)
        /**
         * Only version 1 is understood; any other version is rejected as malformed instead of
         * being read with the wrong shape.
         */
        if (dto.eligibilityVersion != 1) throw malformed(op)
        val validUntil = dto.validUntil?.let { instant(op, it) }
        // An answer without an expiry is treated as not eligible.
        val eligible = dto.eligible && validUntil != null
        val reason =
            if (eligible) {
                null
            } else {
                // The denial reason must match an enum name exactly; a missing or unknown reason
                // becomes UNKNOWN.
                RouteEligibilityDenial.entries.find { it.name == dto.reason }
                    ?: RouteEligibilityDenial.UNKNOWN
            }
        return RouteEligibilityAnswer(
            eligible = eligible,
            reason = reason,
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
        // The body is read before the status check so that a rejected response's error body can
        // still be decoded.
        val body = readBodyBounded(operation, response)
        if (response.status.isSuccess()) return body

        // An error body that fails to decode counts as absent, so the code falls back to the
        // status alone.
        val error =
            runCatching { json.decodeFromString(ErrorBodyDto.serializer(), body) }
                .getOrNull()
        val status = response.status.value
        val code =
            when {
                // The order matters: a 5xx status or a body marked retryable wins over 401, so a
                // retryable 401 is reported as SERVER_UNAVAILABLE.
                status >= 500 || error?.retryable == true -> AccountErrorCode.SERVER_UNAVAILABLE
                status == 401 -> AccountErrorCode.NOT_SIGNED_IN
                else -> AccountErrorCode.fromWire(error?.code)
            }
        logger.warn(
            "account_rejected",
            "operation" to operation,
            "status" to status,
            "code" to code.name,
        )
        // The server's own text is not carried into the exception.
        throw AccountException(code, "account request rejected")
    }
}
