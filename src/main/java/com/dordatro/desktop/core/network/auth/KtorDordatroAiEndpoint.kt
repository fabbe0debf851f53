package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.ai.dordatro.AiCatalog
import com.dordatro.desktop.core.ai.dordatro.AiCatalogModel
import com.dordatro.desktop.core.ai.dordatro.AiUsageView
import com.dordatro.desktop.core.ai.dordatro.DordatroAiEndpoint
import com.dordatro.desktop.core.ai.dordatro.DordatroAiEndpointException
import com.dordatro.desktop.core.ai.dordatro.MemberUsage
import com.dordatro.desktop.core.ai.dordatro.PoolUsage
import com.dordatro.desktop.core.ai.dordatro.TeamMemberCapResult
import com.dordatro.desktop.core.ai.dordatro.TeamMemberUsage
import com.dordatro.desktop.core.ai.dordatro.TeamMembersUsage
import com.dordatro.desktop.core.ai.dordatro.TrialDayUsage
import com.dordatro.desktop.core.ai.dordatro.UsageUnit
import com.dordatro.desktop.core.ai.dordatro.UsageWarning
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The control plane's Dordatro AI endpoints: the catalog, usage, team member usage and caps, and
 * the managed runs the gateway bills a turn's calls to. Failures throw
 * [DordatroAiEndpointException] with the wire code and status; bodies are never logged.
 *
 * Routes under [baseUrl]: `GET /v1/ai/catalog`, `GET /v1/ai/usage`, `GET /v1/ai/usage/members`,
 * `PUT /v1/ai/usage/members/{principalId}/cap`, `POST /v1/ai/runs` and
 * `POST /v1/ai/runs/{runId}/complete`.
 */
class KtorDordatroAiEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) : DordatroAiEndpoint {

    override suspend fun catalog(bearer: String): AiCatalog {
        val body = send("ai_catalog") { httpClient.get(url("/v1/ai/catalog")) { authorize(bearer) } }
        // Model and planner are each optional on the wire and stay null in AiCatalog when absent.
        return decode("ai_catalog", CatalogDto.serializer(), body).toDomain()
    }

    override suspend fun usage(bearer: String): AiUsageView {
        val body = send("ai_usage") { httpClient.get(url("/v1/ai/usage")) { authorize(bearer) } }
        return decode("ai_usage", UsageViewDto.serializer(), body).toDomain()
    }

    override suspend fun memberUsage(bearer: String): TeamMembersUsage {
        val body = send("ai_member_usage") { httpClient.get(url("/v1/ai/usage/members")) { authorize(bearer) } }
        return decode("ai_member_usage", MembersUsageDto.serializer(), body).toDomain()
    }

    override suspend fun setMemberCap(bearer: String, principalId: String, capTokens: Long?): TeamMemberCapResult {
        val body = send("ai_member_cap") {
            // The principal id is encoded as a single path segment, so a slash inside it cannot
            // change the route.
            httpClient.put(url("/v1/ai/usage/members/${principalId.encodeURLPathPart()}/cap")) {
                authorize(bearer)
                // With explicitNulls off, a null capTokens is left out of the body rather than
                // sent as null.
                json(JSON.encodeToString(CapDto.serializer(), CapDto(principalId, capTokens)))
            }
        }
        val result = decode("ai_member_cap", CapDto.serializer(), body)
        // The result carries the principal and cap from the server's reply, not the arguments that
        // were sent.
        return TeamMemberCapResult(PrincipalId(result.principalId), result.capTokens)
    }

    /** Opens the managed run for a turn's [runKey]; returns the server run id. */
    suspend fun startManagedRun(runKey: String, bearer: String): String {
        val body = send("ai_run_start") {
            httpClient.post(url("/v1/ai/runs")) {
                authorize(bearer)
                json(JSON.encodeToString(RunStartDto.serializer(), RunStartDto(runKey)))
            }
        }
        // Only runId is read from the reply; other keys are ignored by the JSON config.
        return decode("ai_run_start", RunDto.serializer(), body).runId
    }

    /** Completes the managed run [runId], settling what it reserved. */
    suspend fun completeManagedRun(runId: String, bearer: String) {
        // The reply body is not decoded, so success is decided by send from the status alone.
        send("ai_run_complete") {
            httpClient.post(url("/v1/ai/runs/${runId.encodeURLPathPart()}/complete")) { authorize(bearer) }
        }
    }

    /** [startManagedRun] with the bearer first. */
    suspend fun openRun(bearer: String, runKey: String): String = startManagedRun(runKey, bearer)

    /** [completeManagedRun] with the bearer first. */
    suspend fun closeRun(bearer: String, runId: String) = completeManagedRun(runId, bearer)

    /**
     * Trailing slashes on baseUrl are dropped so the path never doubles up: a base of api/ plus
     * /v1/ai/usage gives api/v1/ai/usage.
     */
    private fun url(path: String): String = baseUrl.trimEnd('/') + path

    private fun HttpRequestBuilder.authorize(bearer: String) {
        header(HttpHeaders.Authorization, "Bearer $bearer")
    }

    private fun HttpRequestBuilder.json(text: String) {
        contentType(ContentType.Application.Json)
        setBody(text)
    }

    /**
     * Returns the body text of a 2xx reply; every other outcome throws
     * DordatroAiEndpointException, except cancellation.
     */
    private suspend fun send(operation: String, block: suspend () -> HttpResponse): String {
        val response = try {
            block()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Only the exception class name is logged, which keeps messages and bodies out of the
            // log.
            logger.warn("dordatro_ai_network_failure", "operation" to operation, "cause" to cause::class.simpleName)
            // No wire code or status exists at this point, and transport failures are marked
            // retryable.
            throw DordatroAiEndpointException(null, null, true, "dordatro ai network failure", cause)
        }
        // The body is read before the status check because the error path needs it too.
        val body = response.bodyAsText()
        if (response.status.isSuccess()) return body
        // An error body that is not the wire envelope still fails with the status alone.
        val error = runCatching { JSON.decodeFromString(ErrorDto.serializer(), body) }.getOrNull()
        val status = response.status.value
        logger.warn("dordatro_ai_rejected", "operation" to operation, "status" to status, "code" to error?.code)
        // The server's retryable flag wins; without it, only 5xx counts. Example: a 503 with a
        // plain-text body is retryable, while a 409 whose envelope lacks retryable is not.
        throw DordatroAiEndpointException(
            wireCode = error?.code,
            httpStatus = status,
            retryable = error?.retryable ?: (status >= SERVER_ERROR_START),
            message = "dordatro ai request rejected",
        )
    }

    /**
     * Any decoding exception, including a missing required field, becomes a non-retryable failure
     * with the decoder's exception attached as the cause.
     */
    private fun <T> decode(operation: String, strategy: DeserializationStrategy<T>, body: String): T =
        try {
            JSON.decodeFromString(strategy, body)
        } catch (cause: Exception) {
            logger.warn("dordatro_ai_response_invalid", "operation" to operation)
            throw DordatroAiEndpointException(null, null, false, "dordatro ai response invalid", cause)
        }

    /**
     * Every field has a default, so a partial envelope still decodes and keeps whatever code it
     * has.
     */
    @Serializable
    private data class ErrorDto(val code: String? = null, val message: String? = null, val retryable: Boolean? = null)

    /**
     * Only the two token limits are required. Absent capability flags read as false, and absent
     * tokenizer and price values read as null.
     */
    @Serializable
    private data class CatalogModelDto(
        val maxInputTokens: Int,
        val maxOutputTokens: Int,
        val nativeToolUse: Boolean = false,
        val parallelToolCalls: Boolean = false,
        val strictFinishSchema: Boolean = false,
        val richPresentation: Boolean = false,
        val catalogRevision: Long? = null,
        val tokenizerAsciiBytesPerToken: Double? = null,
        val tokenizerOtherBytesPerToken: Double? = null,
        val inputPriceMicros: Long? = null,
        val outputPriceMicros: Long? = null,
    ) {
        /**
         * Arguments are passed by position, so their order must match AiCatalogModel's
         * constructor. Swapping two Booleans or two Doubles would still compile.
         */
        fun toDomain() = AiCatalogModel(
            maxInputTokens, maxOutputTokens, nativeToolUse, parallelToolCalls, strictFinishSchema,
            richPresentation, catalogRevision, tokenizerAsciiBytesPerToken, tokenizerOtherBytesPerToken,
            inputPriceMicros, outputPriceMicros,
        )
    }

    @Serializable
    private data class CatalogDto(
        val model: CatalogModelDto? = null,
        val policyVersion: Long? = null,
        val agentProtocolVersion: Int? = null,
        val planner: CatalogModelDto? = null,
    ) {
        /**
         * Each nested model converts only when present, so a catalog with neither model still
         * yields an AiCatalog.
         */
        fun toDomain() = AiCatalog(model?.toDomain(), policyVersion, agentProtocolVersion, planner?.toDomain())
    }

    /**
     * The warning level travels as a string and is mapped by warningOf; a missing key reads as
     * NONE.
     */
    @Serializable
    private data class PoolDto(val allowance: Long, val used: Long, val reserved: Long, val warning: String = "NONE") {
        fun toDomain() = PoolUsage(allowance, used, reserved, warningOf(warning))
    }

    @Serializable
    private data class MemberDto(val cap: Long? = null, val used: Long, val reserved: Long, val warning: String = "NONE") {
        /**
         * cap stays null when the server sends none; used and reserved are required.
         */
        fun toDomain() = MemberUsage(cap, used, reserved, warningOf(warning))
    }

    @Serializable
    private data class TrialDayDto(
        val dayIndex: Int,
        val allowance: Long,
        val used: Long,
        val reserved: Long,
        val endsAt: String,
        val warning: String = "NONE",
    ) {
        /**
         * endsAt must be an ISO-8601 instant such as 2024-05-09T10:00:00Z; otherwise Instant.parse
         * throws.
         */
        fun toDomain() = TrialDayUsage(dayIndex, allowance, used, reserved, Instant.parse(endsAt), warningOf(warning))
    }

    @Serializable
    private data class UsageViewDto(
        val periodKey: String,
        val periodEndsAt: String,
        val pool: PoolDto,
        val member: MemberDto? = null,
        val creditBalance: Long = 0,
        val route: String,
        val upstreamLabel: String? = null,
        val unit: String? = null,
        val periodStartsAt: String? = null,
        val trialDay: TrialDayDto? = null,
    ) {
        /**
         * A missing or unrecognised unit falls back to WEIGHTED_TOKEN, and a missing creditBalance
         * reads as 0. periodStartsAt is parsed only when present.
         */
        fun toDomain() = AiUsageView(
            periodKey = periodKey,
            periodEndsAt = Instant.parse(periodEndsAt),
            pool = pool.toDomain(),
            member = member?.toDomain(),
            creditBalance = creditBalance,
            route = route,
            upstreamLabel = upstreamLabel,
            unit = UsageUnit.entries.firstOrNull { it.name == unit } ?: UsageUnit.WEIGHTED_TOKEN,
            periodStartsAt = periodStartsAt?.let(Instant::parse),
            trialDay = trialDay?.toDomain(),
        )
    }

    /**
     * A missing requestCount reads as 0, and a missing cap reads as null.
     */
    @Serializable
    private data class MemberRowDto(
        val principalId: String,
        val used: Long,
        val reserved: Long,
        val cap: Long? = null,
        val requestCount: Int = 0,
    )

    @Serializable
    private data class MembersUsageDto(
        val periodKey: String,
        val periodEndsAt: String,
        val pool: PoolDto,
        val members: List<MemberRowDto> = emptyList(),
    ) {
        /**
         * A missing members array reads as an empty list; rows keep the server's order.
         */
        fun toDomain() = TeamMembersUsage(
            periodKey = periodKey,
            periodEndsAt = Instant.parse(periodEndsAt),
            pool = pool.toDomain(),
            members = members.map { TeamMemberUsage(PrincipalId(it.principalId), it.used, it.reserved, it.cap, it.requestCount) },
        )
    }

    /**
     * Serves both as the request body and as the reply shape of the cap route.
     */
    @Serializable
    private data class CapDto(val principalId: String, val capTokens: Long? = null)

    /**
     * The only body field of the run-start request.
     */
    @Serializable
    private data class RunStartDto(val runKey: String)

    @Serializable
    private data class RunDto(val runId: String)

    private companion object {
        /**
         * Consulted only when the error envelope carries no retryable flag.
         */
        const val SERVER_ERROR_START = 500

        /**
         * ignoreUnknownKeys lets replies carry fields these DTOs lack. With explicitNulls off,
         * null properties are omitted when encoding, and a missing nullable property reads as null
         * when decoding.
         */
        val JSON = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        }

        /** An unknown warning level reads as none, so a newer server never breaks the banner. */
        fun warningOf(raw: String): UsageWarning = UsageWarning.entries.firstOrNull { it.name == raw } ?: UsageWarning.NONE
    }
}
