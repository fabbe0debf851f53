package com.dordatro.desktop.core.network.sync

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import kotlinx.serialization.json.Json

// Fetches the device list and the security events over HTTP and decodes the JSON replies.
class KtorControlPlaneClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val json: Json,
    private val requester: SyncHttpRequester
) {
    private companion object

    suspend fun listDevices(
        accessToken: String
    ): DeviceListResponseDto {
        val responseText = requester.execute("device_list") {
            httpClient.get("$baseUrl/v1/devices") {
                // The token is passed on each call, not stored, so each request uses the caller's
                // current token.
                header("Authorization", "Bearer $accessToken")
            }
        }
        // Malformed JSON or a mismatched shape makes decodeFromString throw a
        // SerializationException to the caller.
        return json.decodeFromString<DeviceListResponseDto>(responseText)
    }

    suspend fun listSecurityEvents(
        accessToken: String,
        afterSeq: Long
    ): SecurityEventsResponseDto {
        val responseText = requester.execute("security_events") {
            // A Long needs no URL escaping, so afterSeq goes into the query string as is.
            httpClient.get("$baseUrl/v1/devices/security-events?after=$afterSeq") {
                header("Authorization", "Bearer $accessToken")
            }
        }
        return json.decodeFromString<SecurityEventsResponseDto>(responseText)
    }
}
