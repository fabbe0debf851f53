package com.dordatro.desktop.core.network.sync

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.http.HttpHeaders
import kotlinx.serialization.json.Json

// Suspending HTTP calls to the sync control plane: listing snapshots and acknowledging key wraps.
internal class KtorControlPlaneClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val requester: SyncHttpRequester,
) {

    // Response fields the client does not know are ignored.
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun listSnapshots(accessToken: String): SnapshotListResponseDto {
        // The string names this call to the requester, which runs the request and yields the body
        // decoded below.
        val body = requester.execute("snapshot_list") {
            httpClient.get("$baseUrl/v1/snapshots") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        }
        // A body that is not valid JSON or lacks a required field throws a SerializationException
        // here rather than returning a partial DTO.
        return json.decodeFromString(SnapshotListResponseDto.serializer(), body)
    }

    suspend fun ackKeyWraps(accessToken: String): AckWrapsResponseDto {
        val body = requester.execute("key_wraps_ack") {
            // The acknowledgement sends no request body; the bearer token is its only input.
            httpClient.post("$baseUrl/v1/key-wraps/ack") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        }
        return json.decodeFromString(AckWrapsResponseDto.serializer(), body)
    }

    private companion object
}
