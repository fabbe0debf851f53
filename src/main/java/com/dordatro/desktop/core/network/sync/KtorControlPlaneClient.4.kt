package com.dordatro.desktop.core.network.sync

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.json.Json

class KtorControlPlaneClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val json: Json,
    private val requester: SyncHttpRequester
) {
    private companion object

    /**
     * An empty wraps list is still posted. A reply not matching KeyWrapBatchResponseDto makes
     * decodeFromString throw.
     */
    suspend fun uploadKeyWraps(
        accessToken: String,
        wraps: List<KeyWrapUploadDto>
    ): KeyWrapBatchResponseDto = json.decodeFromString(
        KeyWrapBatchResponseDto.serializer(),
        requester.execute("key_wraps_upload") {
            httpClient.post("$baseUrl/v1/key-wraps/batch") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
                // Set explicitly because the body goes out as a pre-encoded string.
                contentType(ContentType.Application.Json)
                // The batch is wrapped in KeyWrapBatchRequestDto and encoded by the injected Json,
                // the same instance that decodes the reply.
                setBody(
                    json.encodeToString(
                        KeyWrapBatchRequestDto.serializer(),
                        KeyWrapBatchRequestDto(wraps)
                    )
                )
            }
        }
    )

    suspend fun listKeyWraps(accessToken: String): KeyWrapsResponseDto = json.decodeFromString(
        KeyWrapsResponseDto.serializer(),
        requester.execute("key_wraps_list") {
            httpClient.get("$baseUrl/v1/key-wraps") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        }
    )

}
