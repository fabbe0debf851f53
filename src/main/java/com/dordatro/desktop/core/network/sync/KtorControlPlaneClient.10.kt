package com.dordatro.desktop.core.network.sync

import io.ktor.client.HttpClient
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
    private val json: Json,
    private val requester: SyncHttpRequester,
) {
    private companion object

    suspend fun revokeDevice(accessToken: String, targetDeviceId: String, request: RevokeDeviceRequestDto): RevokeDeviceResponseDto {
        val payload = requester.execute("device_revoke") {
            httpClient.post("$baseUrl/v1/devices/$targetDeviceId/revoke") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
                contentType(ContentType.Application.Json)
                // The body is encoded here with the injected json, so it does not rely on any
                // serializer installed on httpClient.
                setBody(json.encodeToString(RevokeDeviceRequestDto.serializer(), request))
            }
        }
        // Throws a serialization exception if the payload does not match RevokeDeviceResponseDto.
        return json.decodeFromString(RevokeDeviceResponseDto.serializer(), payload)
    }
}
