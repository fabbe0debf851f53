package com.dordatro.desktop.core.ai.dordatro

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.ErrorInterpreter
import com.dordatro.desktop.core.ai.statusOnlyError
import java.time.Instant
import java.time.format.DateTimeParseException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Interprets the Dordatro wire error envelope `{code, message, retryable, detail?}`. `code` is
 * delivered as a plain string and mapped with a `when` whose `else` degrades to the status-only
 * fallback, so an unknown code never breaks the client.
 */
internal object DordatroWireInterpreter : ErrorInterpreter {

    override val readsErrorBody: Boolean = true
    override val isDordatroGateway: Boolean = true

    // Ignore unknown envelope fields so the server can add members without breaking an older client.
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Every field has a default, so `{}` decodes to an all-null envelope and then takes the `else`
     * fallback.
     */
    @Serializable
    private data class WireErrorDto(
        val code: String? = null,
        val message: String? = null,
        // Decoded but never branched on: `code` decides the mapping.
        val retryable: Boolean = false,
        val detail: JsonObject? = null,
    )

    /** Accepted shape of a wire `code`; anything else is dropped. */
    private val CODE_SHAPE = Regex("[A-Z][A-Z0-9_]{0,63}")
    /**
     * For example, a 65-character requestId becomes null rather than being cut to 64.
     */
    private const val MAX_ID_CHARS = 64

    /**
     * `message` is human text the server may emit for code-less faults. Only these EXACT known
     * phrases are kept, never free text: anything else degrades to null.
     */
    private val KNOWN_MESSAGES = setOf(
        "ai upstream failed",
        "ai upstream timed out",
        "ai relay bound exceeded",
    )

    /** Reads an ISO-8601 instant from `detail`; null when absent or malformed. */
    private fun instant(detail: JsonObject?, key: String): Instant? =
        (detail?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.let { raw ->
                try {
                    Instant.parse(raw)
                } catch (e: DateTimeParseException) {
                    // A bad timestamp becomes null so the rest of the error still maps.
                    null
                }
            }

    /**
     * A present-but-malformed or oversized id is treated as absent (null) rather than truncated.
     */
    private fun string(detail: JsonObject?, key: String): String? =
        (detail?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?.takeIf { it.length <= MAX_ID_CHARS }

    /** A positive integer from `detail`; null when absent, malformed or not positive. */
    private fun intField(detail: JsonObject?, key: String): Int? =
        runCatching { detail?.get(key)?.jsonPrimitive?.intOrNull }.getOrNull()?.takeIf { it > 0 }

    override fun interpretHttpFailure(status: Int, body: String?): AIError {
        val error = body?.let(::decode)
        // A null or undecodable body maps from the HTTP status alone.
        return error?.fromWire(status, midStream = false) ?: statusOnlyError(status)
    }

    /**
     * A frame that does not decode yields null. Status is null here, so the status-bearing
     * branches use their built-in defaults.
     */
    override fun interpretErrorFrame(payload: String): AIError? =
        decode(payload)?.fromWire(status = null, midStream = true)

    override fun wireCode(body: String?): String? {
        // Codes outside the shape are dropped: "ai_x" fails the leading uppercase rule, and 65
        // characters exceed the 1 + 63 limit.
        return body?.let { decode(it)?.code }?.takeIf { CODE_SHAPE.matches(it) }
    }

    override fun wireMessage(body: String?): String? {
        // A null body, an undecodable body and a missing message all return null.
        val message = body?.let { decode(it)?.message } ?: return null
        // Exact known phrases only.
        return if (message in KNOWN_MESSAGES) message else null
    }

    override fun upstreamStatus(body: String?): Int? {
        val upstreamStatus = body?.let { decode(it)?.detail }
            ?.let { intField(it, "upstreamStatus") }
        // intField already drops zero and negatives. This range also rejects positive numbers that
        // cannot be HTTP statuses, such as 42 or 1000.
        return upstreamStatus?.takeIf { it in 100..599 }
    }

    /**
     * Any malformed JSON or wrongly typed field yields null instead of throwing, so every caller
     * falls back to the status-only path.
     */
    private fun decode(payload: String): WireErrorDto? =
        runCatching { json.decodeFromString<WireErrorDto>(payload) }.getOrNull()

    /**
     * Pick the right [AIError] for an Dordatro envelope. A missing or unknown code maps to
     * [AIError.StreamInterrupted] mid-stream and to [statusOnlyError] otherwise.
     * [AIError.RateLimited.retryAfterSeconds] is null when the server omitted a positive
     * retryAfterSeconds.
     */
    private fun WireErrorDto.fromWire(status: Int?, midStream: Boolean): AIError = when (code) {
        "AI_NOT_ENTITLED" -> AIError.NotEntitled
        "AI_QUOTA_EXHAUSTED" -> AIError.QuotaExhausted(resetsAt = instant(detail, "resetsAt"))
        "AI_TRIAL_DAY_LIMIT" -> AIError.TrialDayLimit(resetsAt = instant(detail, "resetsAt"))
        "AI_RUN_LIMIT_REACHED" -> AIError.RunLimitReached(resetsAt = instant(detail, "resetsAt"))
        "AI_MEMBER_CAP_EXHAUSTED" -> AIError.MemberCapExhausted(resetsAt = instant(detail, "resetsAt"))
        "AI_RUN_CONCURRENT" -> AIError.RunConcurrent
        "AI_REQUEST_DUPLICATE" -> AIError.RequestDuplicate(originalRequestId = string(detail, "requestId"))
        "AI_TOOL_PROTOCOL_UNSUPPORTED" -> AIError.ToolProtocolUnsupported
        "AI_TOOL_SCHEMA_INVALID" -> AIError.ToolSchemaRejected
        "AI_TOOL_PAYLOAD_TOO_LARGE" -> AIError.ToolPayloadTooLarge
        "AI_REQUEST_TOO_LARGE" -> AIError.RequestTooLarge
        "AI_USAGE_OVERRUN" -> AIError.UsageOverrun
        "AI_RUN_INVALID" -> AIError.ProviderRejectedRequest(httpStatus = status ?: 409)
        "REQUEST_INVALID" -> if (midStream) {
            // Mid-stream there is no HTTP status to report with, so this maps to a response error
            // instead of a rejected request.
            AIError.InvalidResponse
        } else {
            AIError.ProviderRejectedRequest(httpStatus = status ?: 400)
        }
        "RATE_LIMITED" -> AIError.RateLimited(retryAfterSeconds = intField(detail, "retryAfterSeconds"))
        "TOKEN_AUDIENCE_INVALID" -> AIError.AuthenticationFailed
        "TOKEN_EXPIRED" -> AIError.AuthenticationFailed
        "TOKEN_INVALID" -> AIError.AuthenticationFailed
        "DEVICE_NOT_APPROVED",
        "DEVICE_REVOKED",
        "DEVICE_STATE_INVALID",
        "DEVICE_NOT_FOUND" -> AIError.DeviceNotAllowed
        "ROLE_FORBIDDEN" -> AIError.AuthenticationFailed
        "AUTHZ_VERSION_STALE" -> AIError.AuthenticationFailed
        "TRIAL_UNAVAILABLE" -> AIError.TrialUnavailable
        "POLICY_DISABLED" -> AIError.TeamPolicyDisabled
        "POLICY_VERSION_STALE" -> AIError.TeamPolicyStale
        "POLICY_CONFLICT" -> AIError.TeamPolicyStale
        "REDACTION_METADATA_INVALID" -> AIError.TeamRedactionUnavailable
        "REDACTION_METADATA_REQUIRED" -> AIError.TeamRedactionUnavailable
        "RESIDUAL_CHECK_FAILED" -> AIError.TeamResidualCheckFailed
        "SERVER_UNAVAILABLE" -> if (midStream) {
            AIError.StreamInterrupted
        } else {
            // Off-stream, status is always non-null because interpretHttpFailure passes it, so the
            // 503 only satisfies the nullable type.
            AIError.UnknownProviderFailure(httpStatus = status ?: 503)
        }
        else -> if (midStream) AIError.StreamInterrupted else statusOnlyError(status ?: 503)
    }
}
