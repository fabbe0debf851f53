package com.dordatro.desktop.core.network.sync

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.json.Json

/**
 * Control-plane client. The key-epoch advance and snapshot publish requests are each
 * sent as a JSON POST with a bearer token and decoded from the JSON response.
 */
class KtorControlPlaneClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val json: Json,
    private val requester: SyncHttpRequester,
) {
    private companion object

    /**
     * The requester runs this block and must return the response as text, which is decoded here.
     */
    suspend fun advanceKeyEpoch(
        accessToken: String,
        request: AdvanceEpochRequestDto,
    ): AdvanceEpochResponseDto =
        json.decodeFromString(
            AdvanceEpochResponseDto.serializer(),
            requester.execute(
                "key_epoch_advance",
            ) {
                // baseUrl is joined with a leading slash, so it should not end in one; a base
                // ending in "/" would produce "//v1".
                httpClient.post("$baseUrl/v1/key-epochs/advance") {
                    header(HttpHeaders.Authorization, "Bearer $accessToken")
                    contentType(ContentType.Application.Json)
                    // The body is encoded to text with the same Json instance that decodes the
                    // reply, so requests and responses share one configuration.
                    setBody(json.encodeToString(AdvanceEpochRequestDto.serializer(), request))
                }
            },
        )

    suspend fun publishSnapshot(
        accessToken: String,
        request: SnapshotPublishRequestDto,
    ): SnapshotPublishResponseDto =
        json.decodeFromString(
            SnapshotPublishResponseDto.serializer(),
            requester.execute(
                "snapshot_publish",
            ) {
                httpClient.post("$baseUrl/v1/snapshots/publish") {
                    header(HttpHeaders.Authorization, "Bearer $accessToken")
                    contentType(ContentType.Application.Json)
                    setBody(json.encodeToString(SnapshotPublishRequestDto.serializer(), request))
                }
            },
        )
}
