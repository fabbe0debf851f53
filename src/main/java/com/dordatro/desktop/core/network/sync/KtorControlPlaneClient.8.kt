package com.dordatro.desktop.core.network.sync

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.cio.readChannel
import io.ktor.utils.io.ByteReadChannel
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json

class KtorControlPlaneClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val json: Json,
    private val requester: SyncHttpRequester,
) {
    private companion object

    /** Marks the blob [blobId] as referenced and returns the blob state reported by the server. */
    suspend fun referenceBlob(accessToken: String, blobId: String): BlobStateResponseDto {
        val body = requester.execute("blob_reference") {
            httpClient.post("$baseUrl/v1/blobs/$blobId/reference") {
                header("Authorization", "Bearer $accessToken")
            }
        }
        // A body that does not match the DTO throws instead of returning a partial state.
        return json.decodeFromString(BlobStateResponseDto.serializer(), body)
    }

    /**
     * Uploads an already-encrypted blob object from [file] to [url] (relative to the base URL)
     * as a streaming body. [ciphertextSha256] is sent for the server-side integrity check.
     */
    suspend fun putObjectFile(accessToken: String, url: String, file: Path, ciphertextSha256: String) {
        // Size is read once, before the request, and sent as the declared length, so the file must
        // not change until the upload ends. A missing file throws here, before any request is
        // made.
        val length = Files.size(file)
        requester.execute("blob_put_object") {
            httpClient.put("$baseUrl$url") {
                header("Authorization", "Bearer $accessToken")
                header("x-dordatro-sha256", ciphertextSha256)
                setBody(object : OutgoingContent.ReadChannelContent() {
                    override val contentLength: Long = length

                    // Each call opens a fresh channel from the start of the file, so the body can
                    // be read again if the request is resent.
                    override fun readFrom(): ByteReadChannel = file.toFile().readChannel()
                })
            }
        }
    }
}
