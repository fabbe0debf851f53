package com.dordatro.desktop.core.network.help

import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.product.HelpDocsChunk
import com.dordatro.desktop.core.product.HelpDocsLookup
import com.dordatro.desktop.core.product.HelpDocsSearch
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

/**
 * [HelpDocsSearch] backed by the help search endpoint. POSTs `{query, limit}` to
 * `/v1/help/search` and maps the returned status onto the domain result.
 *
 * Failures fetching the bearer or the known server run become
 * [HelpDocsLookup.Unavailable]("AUTH"), network failures become
 * [HelpDocsLookup.Unavailable]("TRANSPORT"); [CancellationException] is rethrown.
 * No token, run id, query text, or chunk content is logged.
 */
class KtorHelpSearchEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    /** Supplies the bearer token; `null` = signed out. */
    private val bearer: suspend () -> String?,
    /** Server run bound to a [clientRunId], sent as `X-Dordatro-Run` when known. */
    private val knownServerRun: suspend (String) -> String?,
    private val logger: Logger,
) : HelpDocsSearch {

    /**
     * Unknown response fields are ignored, and absent fields fall back to the DTO defaults, so
     * only invalid JSON or mistyped values fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Shared by all calls on this instance and starts at 1, so the third call with run id "r1"
     * sends key "r1:help:3".
     */
    private val callSeq = AtomicInteger(0)

    @Serializable
    private data class RequestDto(val query: String, val limit: Int)

    @Serializable
    private data class ChunkDto(
        val title: String? = null,
        val url: String? = null,
        val text: String? = null,
        val score: Double? = null,
    )

    @Serializable
    private data class ResponseDto(
        val status: String? = null,
        val chunks: List<ChunkDto> = emptyList(),
    )

    override suspend fun search(query: String, limit: Int, clientRunId: String): HelpDocsLookup {
        val (token, serverRun) = try {
            // A null bearer returns SignedOut from search directly, so knownServerRun is never
            // called and no request is sent.
            val bearerToken = bearer() ?: return HelpDocsLookup.SignedOut
            bearerToken to knownServerRun(clientRunId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn("help_search_bearer_failure", "cause" to e::class.simpleName)
            return HelpDocsLookup.Unavailable(AUTH)
        }
        val response = try {
            httpClient.post("${baseUrl.trimEnd('/')}$PATH") {
                header("Authorization", "Bearer $token")
                // Unique per call.
                header(IDEMPOTENCY_KEY, "$clientRunId:help:${callSeq.incrementAndGet()}")
                // Only sent when a server run is already bound.
                serverRun?.let { header(RUN_HEADER, it) }
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(RequestDto.serializer(), RequestDto(query, limit)))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn("help_search_network_failure", "cause" to e::class.simpleName)
            return HelpDocsLookup.Unavailable(TRANSPORT)
        }
        return decode(response)
    }

    private suspend fun decode(response: HttpResponse): HelpDocsLookup {
        val code = response.status.value
        if (code !in SUCCESS) {
            // 401 is signed out; any other non-2xx status is an HTTP failure.
            logger.info("help_search", "status" to code)
            return when (code) {
                UNAUTHORIZED -> HelpDocsLookup.SignedOut
                else -> HelpDocsLookup.Unavailable("HTTP_$code")
            }
        }
        // Read at most one byte past the cap so an oversized body is detected
        // without buffering it in full.
        val channel = response.bodyAsChannel()
        // With the 64 * 1024 cap this reads at most 65537 bytes; a body of exactly 65536 bytes
        // passes, and 65537 or more is rejected as RESPONSE_INVALID.
        val bytes = channel.readRemaining((MAX_RESPONSE_BODY_BYTES + 1).toLong()).readByteArray()
        if (bytes.size > MAX_RESPONSE_BODY_BYTES) {
            logger.warn("help_search_oversized_response")
            return HelpDocsLookup.Unavailable(RESPONSE_INVALID)
        }
        val dto = try {
            json.decodeFromString(ResponseDto.serializer(), bytes.decodeToString())
        } catch (e: Exception) {
            logger.warn("help_search_malformed_response", "cause" to e::class.simpleName)
            return HelpDocsLookup.Unavailable(RESPONSE_INVALID)
        }
        // A missing or unrecognised status maps to RESPONSE_INVALID; "ok" with no chunks, or with
        // every chunk filtered out, is still Found with an empty list.
        val lookup = when (dto.status) {
            STATUS_OK -> HelpDocsLookup.Found(
                dto.chunks.mapNotNull { chunk ->
                    // Only chunks with a URL under the docs prefix are kept.
                    val url = chunk.url ?: return@mapNotNull null
                    // A chunk without a URL, or with one outside DOCS_PREFIX, is dropped rather
                    // than failing the whole lookup.
                    if (!url.startsWith(DOCS_PREFIX)) return@mapNotNull null
                    // Missing title and text become empty strings and a missing score becomes 0.0.
                    HelpDocsChunk(
                        title = chunk.title.orEmpty(),
                        url = url,
                        text = chunk.text.orEmpty(),
                        score = chunk.score ?: 0.0,
                    )
                },
            )
            STATUS_LIMIT -> HelpDocsLookup.Limit
            STATUS_DISABLED -> HelpDocsLookup.Disabled
            else -> HelpDocsLookup.Unavailable(RESPONSE_INVALID)
        }
        // Status, outcome token and chunk count only; no token, run id, query text,
        // or chunk content is logged.
        logger.info(
            "help_search",
            "status" to code,
            "outcome" to dto.status,
            "chunks" to ((lookup as? HelpDocsLookup.Found)?.chunks?.size ?: 0),
        )
        return lookup
    }

    companion object {
        const val PATH = "/v1/help/search"
        const val IDEMPOTENCY_KEY = "Idempotency-Key"
        const val RUN_HEADER = "X-Dordatro-Run"

        /** Upper bound on a response body, in bytes. */
        const val MAX_RESPONSE_BODY_BYTES = 64 * 1024

        private const val STATUS_OK = "ok"
        private const val STATUS_LIMIT = "limit"
        private const val STATUS_DISABLED = "disabled"
        const val TRANSPORT = "TRANSPORT"
        const val AUTH = "AUTH"
        const val RESPONSE_INVALID = "RESPONSE_INVALID"
        private const val UNAUTHORIZED = 401
        /**
         * Inclusive range, so any 2xx status goes on to body decoding.
         */
        private val SUCCESS = 200..299
        private const val DOCS_PREFIX = "https://vendor.example/docs"
    }
}
