package com.dordatro.desktop.core.network.sync

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json

/**
 * Calls blob endpoints under baseUrl; the bearer token comes with each call and is not stored.
 */
class KtorControlPlaneClient internal constructor(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val json: Json,
    private val requester: SyncHttpRequester,
) {
    suspend fun reserveBlob(
        accessToken: String,
        request: BlobReserveRequestDto,
    ): BlobStateResponseDto {
        // Decoding happens after the requester returns, so a malformed body fails outside the
        // labelled request.
        val body = requester.execute("blob_reserve") {
            httpClient.post("$baseUrl/v1/blobs/reserve") {
                header("Authorization", "Bearer $accessToken")
                contentType(ContentType.Application.Json)
                // Uses the same injected Json as response decoding, so both directions share one
                // configuration.
                setBody(json.encodeToString(BlobReserveRequestDto.serializer(), request))
            }
        }
        return json.decodeFromString(BlobStateResponseDto.serializer(), body)
    }

    suspend fun blobUploadUrl(
        accessToken: String,
        blobId: String,
    ): BlobUrlResponseDto {
        val body = requester.execute("blob_upload_url") {
            // No body is sent; the blob is named only by its id in the path.
            httpClient.post("$baseUrl/v1/blobs/$blobId/upload-url") {
                header("Authorization", "Bearer $accessToken")
            }
        }
        return json.decodeFromString(BlobUrlResponseDto.serializer(), body)
    }

    private companion object
}
