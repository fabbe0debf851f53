package com.dordatro.desktop.core.network.sync

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import kotlinx.serialization.json.Json

// Sends authorised HTTP requests through the sync requester and decodes the
// JSON replies.
class KtorControlPlaneClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val json: Json,
    private val requester: SyncHttpRequester,
) {
    private companion object

    suspend fun rejectEnrollment(
        enrollmentId: String,
        accessToken: String,
    ): EnrollmentStateDto {
        // The label names this call for the requester; the request itself runs inside execute,
        // which hands back the reply body as text.
        val body = requester.execute("enrollment_reject") {
            httpClient.post("$baseUrl/v1/personal/enrollment/$enrollmentId/reject") {
                header("Authorization", "Bearer $accessToken")
            }
        }
        // decodeFromString throws if the body is not valid JSON for EnrollmentStateDto.
        return json.decodeFromString(EnrollmentStateDto.serializer(), body)
    }

    suspend fun listKeyScopes(accessToken: String): KeyScopesResponseDto {
        val body = requester.execute("key_scopes") {
            httpClient.get("$baseUrl/v1/key-scopes") {
                header("Authorization", "Bearer $accessToken")
            }
        }
        return json.decodeFromString(KeyScopesResponseDto.serializer(), body)
    }

}
