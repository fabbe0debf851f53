package com.dordatro.desktop.core.network.sync

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.time.Duration
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Talks to the control plane over HTTP.
 */
class KtorControlPlaneClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val json: Json = Json {
        /**
         * Unknown fields in server responses are skipped, so extra fields in a reply don't fail
         * decoding.
         */
        ignoreUnknownKeys = true
        /**
         * Defaults are written out, so request bodies always carry every field, even ones left at
         * their default value.
         */
        encodeDefaults = true
    },
    retryPolicy: ControlPlaneRetryPolicy = ControlPlaneRetryPolicy(),
    requestTimeout: Duration = ControlPlaneRequestTimeouts.DEFAULT_TIMEOUT,
) : ControlPlaneClient {
    private val requester: SyncHttpRequester = KtorSyncHttpRequester(
        retryPolicy = retryPolicy,
        requestTimeout = requestTimeout,
    )

    override suspend fun verifyEnrollment(enrollmentId: String): EnrollmentStateDto {
        val responseBody = requester.execute(operation = "enrollment_verify") {
            httpClient.post(
                "$baseUrl/v1/personal/enrollment/$enrollmentId/verify",
            )
        }
        // A body that doesn't match EnrollmentStateDto throws a SerializationException here rather
        // than returning a partial result.
        return json.decodeFromString(responseBody)
    }

    override suspend fun approveEnrollment(
        enrollmentId: String,
        signature: String,
        accessToken: String,
    ): EnrollmentStateDto {
        val responseBody = requester.execute(operation = "enrollment_approve") {
            httpClient.post(
                "$baseUrl/v1/personal/enrollment/$enrollmentId/approve",
            ) {
                // Only approve sends the bearer token; verify posts with no auth header and no
                // body.
                header("Authorization", "Bearer $accessToken")
                contentType(ContentType.Application.Json)
                setBody(
                    json.encodeToString(
                        ApproveEnrollmentRequestDto(signature),
                    ),
                )
            }
        }
        return json.decodeFromString(responseBody)
    }

    private companion object
}

@Serializable
private data class ApproveEnrollmentRequestDto(
    val signature: String,
)
