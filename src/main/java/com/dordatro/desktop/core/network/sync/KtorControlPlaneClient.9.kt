package com.dordatro.desktop.core.network.sync

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.HttpHeaders

/*
 * Talks to the control plane over HTTP, including blob upload and download.
 */
class KtorControlPlaneClient(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val requester: SyncHttpRequester,
) {
    suspend fun putObject(
        accessToken: String,
        url: String,
        bytes: ByteArray,
        ciphertextSha256: String,
    ) {
        requester.execute("blob_put_object") {
            // url is appended to baseUrl unchanged, so it must be a path relative to baseUrl, not
            // an absolute URL.
            httpClient.put("$baseUrl$url") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
                // The digest is passed through, not computed here, so callers must supply the
                // SHA-256 of exactly these bytes.
                header("x-dordatro-sha256", ciphertextSha256)
                setBody(bytes)
            }
        }
    }

    suspend fun getObject(
        accessToken: String,
        url: String,
    ): ByteArray {
        return requester.executeBytes("blob_get_object") {
            httpClient.get("$baseUrl$url") {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        }
    }
}
