/*
 * Fetches one provider's model catalogue over HTTP and classifies the reply into a single
 * ModelListOutcome. list builds a GET from the preset's models spec, sends the key through the
 * resolved auth header, reads a size-capped body and maps the status to an outcome. Successful
 * bodies go to parse, which walks the spec's JSON paths, filters items through ModelFilter and
 * sorts the survivors by name. Thrown exceptions become Unreachable with an AIError category,
 * except cancellation, which propagates; each call logs one start and one finish event.
 */
package com.dordatro.desktop.core.ai.provider

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.timeout
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource

/**
 * Runs one provider's model-list request and turns the reply into a
 * [ModelListOutcome] on the spec the preset declares ([ModelsListSpec]).
 *
 * Nothing about the key is logged. Only outcome categories, HTTP status,
 * counts, and duration reach the log.
 */
class ProviderModelLister(
    private val httpClient: HttpClient,
    private val logger: Logger,
) {

    private val json = Json { ignoreUnknownKeys = true }

    suspend fun list(provider: AiProvider, apiKey: String): ModelListOutcome {
        // A provider without a models spec returns ProviderError with no status before any request
        // or log line.
        val spec = provider.models
            ?: return ModelListOutcome.ProviderError(null)
        // A spec-level auth setting overrides the provider's, so the list endpoint can use a
        // different header than chat.
        val auth = spec.auth ?: provider.auth
        val startedAt = TimeSource.Monotonic.markNow()
        logger.info("ai_models_list_started", "provider" to provider.id)

        val outcome = try {
            httpClient.prepareGet(spec.url) {
                header(auth.header, auth.headerValue(apiKey))
                // Provider headers go first and spec headers second; Ktor's header appends, so a
                // repeated name is sent twice rather than replaced.
                provider.extraHeaders.forEach { (name, value) -> header(name, value) }
                spec.headers.forEach { (name, value) -> header(name, value) }
                accept(ContentType.Application.Json)
                // Exceeding this limit throws HttpRequestTimeoutException, which mapException
                // turns into Timeout.
                timeout { requestTimeoutMillis = REQUEST_TIMEOUT_MILLIS }
            }.execute { response ->
                val status = response.status.value
                when {
                    response.status.isSuccess() -> {
                        // Reads at most one byte past the cap: with a cap of 4,194,304 it reads up
                        // to 4,194,305, and getting that extra byte proves the body is too large
                        // without buffering all of it.
                        val body = response.bodyAsChannel()
                            .readRemaining(MAX_BODY_BYTES + 1L)
                            .readByteArray()
                        if (body.size > MAX_BODY_BYTES) ModelListOutcome.ProviderError(status)
                        else parse(spec, body.decodeToString())
                    }
                    // This check runs before the 429 check, so a provider that lists 429 as an
                    // invalid-key status gets KeyRejected.
                    status in provider.invalidKeyStatuses -> ModelListOutcome.KeyRejected
                    // Retry-After is used only in its integer-seconds form; a date form or a
                    // missing header gives null.
                    status == HttpStatusCode.TooManyRequests.value ->
                        ModelListOutcome.RateLimited(response.headers["Retry-After"]?.toLongOrNull())
                    else -> ModelListOutcome.ProviderError(status)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not caught below and reported as
            // Unreachable.
            throw e
        } catch (e: Exception) {
            ModelListOutcome.Unreachable(mapException(e))
        }

        // The chat count is filled only for Models and is null for every other outcome.
        logger.info(
            "ai_models_list_finished",
            "provider" to provider.id,
            "outcome" to outcome.code(),
            "status" to outcome.status(),
            "listed" to outcome.listed(),
            "chat" to (outcome as? ModelListOutcome.Models)?.models?.size,
            "durationMs" to startedAt.elapsedNow().inWholeMilliseconds,
        )
        return outcome
    }

    private fun parse(spec: ModelsListSpec, body: String): ModelListOutcome {
        val document = try {
            json.parseToJsonElement(body)
        } catch (e: SerializationException) {
            // Only the exception type is logged, never the body.
            logger.warn("ai_models_list_unreadable", "cause" to e::class.simpleName)
            return ModelListOutcome.ProviderError(null)
        } catch (e: IllegalArgumentException) {
            logger.warn("ai_models_list_unreadable", "cause" to e::class.simpleName)
            return ModelListOutcome.ProviderError(null)
        }

        // With itemsPath "data", {"data":[...]} yields the array; a missing key or a non-array
        // value gives ProviderError(null).
        val items = (document.at(spec.itemsPath) as? JsonArray)
            ?: return ModelListOutcome.ProviderError(null)

        val filter = ModelFilter(spec)
        // Deduplication runs on the id after prefix stripping and keeps the first item with each
        // id.
        val chatReady = items.mapNotNull { filter.chatModel(it) }.distinctBy { it.id }

        // NoChatModels still carries the raw item count, so the log shows how many items the
        // filter dropped.
        return if (chatReady.isEmpty()) {
            ModelListOutcome.NoChatModels(unfilteredCount = items.size)
        } else {
            ModelListOutcome.Models(
                models = chatReady.sortedBy { it.name.lowercase() },
                unfilteredCount = items.size,
            )
        }
    }

    /**
     * The include and exclude regexes are compiled once per parse call, not once per item.
     */
    private inner class ModelFilter(private val spec: ModelsListSpec) {
        private val include = spec.includeIdRegex?.let(::Regex)
        private val exclude = spec.excludeIdRegex?.let(::Regex)

        /**
         * Checks run in order (object, id, require rule, include, exclude), and the display name
         * falls back to the id.
         */
        fun chatModel(item: JsonElement): ModelChoice? {
            val obj = item as? JsonObject ?: return null
            val id = id(obj) ?: return null

            val required = spec.require
            if (required != null && !obj.satisfies(required)) return null

            // containsMatchIn matches anywhere in the id unless the pattern is anchored, so "gpt"
            // also matches "ft:gpt-4".
            if (include != null && !include.containsMatchIn(id)) return null
            if (exclude != null && exclude.containsMatchIn(id)) return null

            return ModelChoice(id = id, name = name(obj) ?: id)
        }

        /** Reads the id at the spec's path, stripping the configured prefix; blank ids are dropped. */
        private fun id(obj: JsonObject): String? {
            val raw = obj.at(spec.idPath).asString() ?: return null
            // Raw "models/x" with prefix "models/" becomes "x"; raw "models/" becomes blank and is
            // dropped.
            val stripped = spec.idStripPrefix?.let(raw::removePrefix) ?: raw
            return stripped.ifBlank { null }
        }

        private fun name(obj: JsonObject): String? =
            obj.at(spec.namePath ?: return null).asString()?.ifBlank { null }
    }

    private fun JsonObject.satisfies(rule: RequireRule): Boolean {
        // A contains rule takes precedence and its equals value is then ignored; a rule with
        // neither set, or a missing path, fails.
        val value = at(rule.path) ?: return false
        rule.contains?.let { needle ->
            val list = value as? JsonArray ?: return false
            return list.any { (it as? JsonPrimitive)?.content == needle }
        }
        val expected = rule.equals ?: return false
        val actual = value as? JsonPrimitive ?: return false
        // The types must also match: an expected string "true" does not equal a boolean true, even
        // though both have the content "true".
        return actual.content == expected.content && actual.isString == expected.isString
    }

    /**
     * Timeout types are checked first because they are also IOExceptions;
     * UnresolvedAddressException is listed explicitly because it is not an IOException.
     */
    private fun mapException(e: Exception): AIError = when (e) {
        is ConnectTimeoutException, is SocketTimeoutException, is HttpRequestTimeoutException ->
            AIError.Timeout
        is UnknownHostException, is ConnectException, is UnresolvedAddressException ->
            AIError.NetworkUnavailable
        is IOException -> AIError.NetworkUnavailable
        else -> AIError.UnknownProviderFailure(httpStatus = null)
    }

    /**
     * Unreachable outcomes log the AIError's own code rather than a fixed label.
     */
    private fun ModelListOutcome.code(): String = when (this) {
        is ModelListOutcome.Models -> "MODELS"
        is ModelListOutcome.NoChatModels -> "NO_CHAT_MODELS"
        ModelListOutcome.KeyRejected -> "KEY_REJECTED"
        is ModelListOutcome.RateLimited -> "RATE_LIMITED"
        is ModelListOutcome.Unreachable -> error.code
        is ModelListOutcome.ProviderError -> "PROVIDER_ERROR"
    }

    /**
     * Only ProviderError logs a status; rate-limited and rejected outcomes log null.
     */
    private fun ModelListOutcome.status(): Int? = (this as? ModelListOutcome.ProviderError)?.status

    private fun ModelListOutcome.listed(): Int? = when (this) {
        is ModelListOutcome.Models -> unfilteredCount
        is ModelListOutcome.NoChatModels -> unfilteredCount
        else -> null
    }

    companion object {
        const val REQUEST_TIMEOUT_MILLIS = 30_000L

        /** Larger bodies are rejected as provider errors. */
        const val MAX_BODY_BYTES = 4 * 1024 * 1024

        /** Walks a dot-separated path of object keys; an empty path is the element itself. */
        internal fun JsonElement.at(path: String): JsonElement? {
            // Path "a.b" on {"a":{"b":1}} gives 1; arrays are not walked into, so {"a":[...]}
            // gives null.
            if (path.isEmpty()) return this
            var current: JsonElement = this
            for (segment in path.split('.')) {
                current = (current as? JsonObject)?.get(segment) ?: return null
            }
            return current
        }

        /**
         * Numbers, booleans and JsonNull all give null here, so only real JSON strings count as
         * ids or names.
         */
        private fun JsonElement?.asString(): String? =
            (this as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}
