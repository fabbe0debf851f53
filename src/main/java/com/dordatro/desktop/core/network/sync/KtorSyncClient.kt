/*
 * Wraps a Ktor HttpClient with calls to a sync server: account enrollment, account key-scope
 * registration, brain registration, the device session challenge and exchange, capability lookup,
 * push and pull. Every call except push goes through the private request helper, which hands a
 * block producing an HttpResponse to SyncHttpRequester and gets back body text. That text is then
 * decoded with the shared Json instance. Account calls send the caller's access token as a Bearer
 * header, push and pull send a capability string instead, and the two device session calls send no
 * Authorization header at all. Push handles its own errors so that a server rejection comes back
 * as a TransportPushResult rather than an exception.
 */
package com.dordatro.desktop.core.network.sync

import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

class KtorSyncClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) {
    /**
     * Response fields that the DTOs do not declare are skipped instead of failing the decode. The
     * same instance also encodes every request body.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * The requester gets the same Json and logger, so request and response handling share one
     * configuration.
     */
    private val requester = SyncHttpRequester(json, logger)

    /**
     * Enables account sync through the account-first enrollment endpoint.
     */
    internal suspend fun enableAccountSync(accessToken: String): AccountSyncEnableResponseDto = request("enable_account_sync") {
        // The request body is fixed at protocol version 1 with recovery acknowledged, and callers
        // cannot change either value.
        httpClient.post("$baseUrl/v1/personal/enrollment/account-first") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(
                json.encodeToString(
                    AccountSyncEnableRequestDto.serializer(),
                    AccountSyncEnableRequestDto(
                        protocolVersion = 1,
                        recoveryAcknowledged = true,
                    ),
                ),
            )
        }
    }.let { json.decodeFromString(AccountSyncEnableResponseDto.serializer(), it) }

    /**
     * Registers the account key scope.
     */
    suspend fun registerAccountScope(accessToken: String): AccountScopeResponseDto = request("register_account_scope") {
        // The request carries no body or content type, so the access token alone identifies what
        // to register.
        httpClient.post("$baseUrl/v1/key-scopes/account") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
        }
    }.let { json.decodeFromString(AccountScopeResponseDto.serializer(), it) }

    suspend fun registerBrain(accessToken: String, brainId: String): BrainRegisterResponseDto = request("register_brain") {
        httpClient.post("$baseUrl/v1/brains/register") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(
                json.encodeToString(
                    BrainRegisterRequestDto.serializer(),
                    BrainRegisterRequestDto(brainId = brainId),
                ),
            )
        }
    }.let { response ->
        json.decodeFromString(BrainRegisterResponseDto.serializer(), response)
    }

    /**
     * No bearer token is sent here, so the device id is the only input the server receives.
     */
    suspend fun sessionChallenge(deviceId: String): SessionChallengeResponseDto = request("session_challenge") {
        httpClient.post("$baseUrl/v1/device/session/challenge") {
            contentType(ContentType.Application.Json)
            setBody(
                json.encodeToString(
                    SessionChallengeRequestDto.serializer(),
                    SessionChallengeRequestDto(deviceId = deviceId),
                ),
            )
        }
    }.let { response ->
        json.decodeFromString(SessionChallengeResponseDto.serializer(), response)
    }

    suspend fun sessionExchange(request: SessionExchangeRequestDto): SessionExchangeResponseDto = request("session_exchange") {
        httpClient.post("$baseUrl/v1/device/session/exchange") {
            contentType(ContentType.Application.Json)
            // The caller's DTO is serialized as given, with no fields added or changed.
            setBody(json.encodeToString(SessionExchangeRequestDto.serializer(), request))
        }
    }.let { response ->
        json.decodeFromString(SessionExchangeResponseDto.serializer(), response)
    }

    suspend fun syncCapability(accessToken: String): CapabilityResponseDto = request("capability") {
        httpClient.post("$baseUrl/v1/sync/capability") {
            header(HttpHeaders.Authorization, "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            // The body is the constant CHAT_PRESENTATION_CAPABILITY_BODY rather than a DTO, so
            // every capability request sends the same payload.
            setBody(CHAT_PRESENTATION_CAPABILITY_BODY)
        }
    }.let { response ->
        json.decodeFromString(CapabilityResponseDto.serializer(), response)
    }

    suspend fun push(capability: String, requestBody: PushRequestDto): TransportPushResult {
        // This call does not use request, so a network failure and a rejected push are told apart
        // here and not inside the shared requester.
        val response = try {
            httpClient.post("$baseUrl/v1/sync/push") {
                header(HttpHeaders.Authorization, "Bearer $capability")
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(PushRequestDto.serializer(), requestBody))
            }
        } catch (exception: Exception) {
            logger.warn("sync_request_network_failure", "operation" to "push")
            throw SyncException(SyncErrorCode.NETWORK_UNAVAILABLE, "network failure", exception)
        }
        // The body is read before the status check because the success branch and the rejection
        // branch both parse it.
        val body = response.bodyAsText()
        if (response.status.isSuccess()) {
            // If a success body does not match PushResponseDto, the decode exception is not caught
            // and reaches the caller.
            val parsed = json.decodeFromString(PushResponseDto.serializer(), body)
            return TransportPushResult.Success(parsed.accepted)
        }

        // A body that is not a WireErrorDto becomes null, so plain-text or empty error bodies
        // still fall through to the status check.
        val wireError = try {
            json.decodeFromString(WireErrorDto.serializer(), body)
        } catch (exception: Exception) {
            null
        }
        // A parseable wire error decides the code whatever the status is. Without one, a 503 maps
        // to SERVER_UNAVAILABLE and a 404 maps to UNKNOWN.
        val code = when {
            wireError != null -> SyncErrorCode.fromWire(wireError.code)
            response.status.value >= SERVER_ERROR_START -> SyncErrorCode.SERVER_UNAVAILABLE
            else -> SyncErrorCode.UNKNOWN
        }
        logger.warn("sync_push_rejected", "code" to code.name, "status" to response.status.value)
        // With no wire error, the failed sequence and max sequence are null and the accepted list
        // is empty.
        return TransportPushResult.Rejected(
            code,
            wireError?.failedLocalSeq,
            wireError?.accepted.orEmpty(),
            wireError?.authorMaxLocalSeq,
        )
    }

    suspend fun pull(capability: String, after: String, limit: Int): PullResponseDto = request("pull") {
        // Here after is a string cursor. pullBrain uses the same path but sends numeric after and
        // until bounds and adds streamId set to the brain id.
        httpClient.get("$baseUrl/v1/sync/pull?after=$after&limit=$limit") {
            header(HttpHeaders.Authorization, "Bearer $capability")
        }
    }.let { json.decodeFromString(PullResponseDto.serializer(), it) }

    /**
     * Pulls one brain stream between `after` and `until`.
     */
    suspend fun pullBrain(capability: String, brainId: String, after: Long, until: Long, limit: Int): PullResponseDto = request("pull_brain") {
        httpClient.get("$baseUrl/v1/sync/pull?after=$after&until=$until&limit=$limit&streamId=$brainId") {
            header(HttpHeaders.Authorization, "Bearer $capability")
        }
    }.let { json.decodeFromString(PullResponseDto.serializer(), it) }

    /**
     * The operation label and the response block are passed to the requester unchanged, and its
     * string result is what each caller decodes.
     */
    private suspend fun request(
        operation: String,
        block: suspend () -> HttpResponse,
    ): String = requester.execute(operation, block)

    private companion object {
        // This is the lowest status that push treats as a server outage when the body gives no
        // wire error code.
        const val SERVER_ERROR_START = 500
    }
}
