package com.dordatro.desktop.core.network.sync

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.json.Json

// Sends blob calls through the shared sync requester and decodes the JSON body it returns.
internal class KtorControlPlaneClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val json: Json,
    private val requester: SyncHttpRequester,
) {
    private companion object

    suspend fun blobDownloadUrl(
        accessToken: String,
        blobId: String,
    ): BlobUrlResponseDto {
        val body = requester.execute("blob_download_url") {
            httpClient.post("$baseUrl/v1/blobs/$blobId/download-url") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        }
        // A body that does not match the DTO throws SerializationException here instead of
        // yielding a partial result.
        return json.decodeFromString(BlobUrlResponseDto.serializer(), body)
    }

    suspend fun commitBlob(
        accessToken: String,
        blobId: String,
        request: BlobCommitRequestDto,
    ): BlobStateResponseDto {
        val body = requester.execute("blob_commit") {
            httpClient.post("$baseUrl/v1/blobs/$blobId/commit") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
                contentType(ContentType.Application.Json)
                // The request is encoded with the same Json instance that decodes replies and is
                // sent as a plain string, so the JSON content type above has to be set by hand.
                setBody(json.encodeToString(BlobCommitRequestDto.serializer(), request))
            }
        }
        return json.decodeFromString(BlobStateResponseDto.serializer(), body)
    }

}
