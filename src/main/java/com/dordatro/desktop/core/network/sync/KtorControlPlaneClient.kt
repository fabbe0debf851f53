package com.dordatro.desktop.core.network.sync

import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.json.Json

class KtorControlPlaneClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    logger: Logger,
) {
    private val json = Json {
        configureJson(jsonBuilder = this)
    }
    /**
     * The requester and the body encoding share one Json instance, so both follow the same
     * configuration.
     */
    private val requester = SyncHttpRequester(json = json, logger = logger)

    suspend fun beginAccountEnrollment(accessToken: String): AccountEnrollmentResponseDto {
        val body = requester.execute(operation = "enrollment_account_begin") {
            httpClient.post("$baseUrl/v1/personal/enrollment/account-begin") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
                contentType(ContentType.Application.Json)
                // The body is always an opt-in with data boundary version 1, so callers cannot
                // send any other value.
                setBody(
                    json.encodeToString(
                        serializer = AccountSyncEnableRequestDto.serializer(),
                        value = AccountSyncEnableRequestDto(
                            accountOptIn = true,
                            dataBoundaryVersion = 1,
                        ),
                    ),
                )
            }
        }
        // A malformed response body throws here instead of returning a partial result.
        return json.decodeFromString(AccountEnrollmentResponseDto.serializer(), body)
    }

    suspend fun readEnrollment(
        enrollmentId: String,
        accessToken: String? = null,
    ): EnrollmentStateDto {
        val body = requester.execute(operation = "enrollment_read") {
            httpClient.get("$baseUrl/v1/personal/enrollment/$enrollmentId") {
                // The Authorization header is added only when a token is given; with a null token
                // the read goes out with no credentials.
                accessToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            }
        }
        return json.decodeFromString(EnrollmentStateDto.serializer(), body)
    }

    private companion object {
        @Deprecated("Unused")
        const val UPLOAD_BUFFER_BYTES = 65536
    }
}
