/*
 * Fetches the help notes over HTTP and turns each outcome into a HelpNotesDownload. A 5xx status,
 * another non-success status, a body over the 1 MiB cap, or any non-cancellation exception each
 * becomes Failed with a fixed reason. Only a 2xx body within the cap becomes Received.
 */
package com.dordatro.desktop.core.network.help

import com.dordatro.desktop.core.product.HelpNotesDownload
import com.dordatro.desktop.core.product.HelpNotesEndpoint
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray
import java.util.concurrent.CancellationException

/**
 * Downloads the help notes with a GET on a fixed path below [baseUrl].
 */
class KtorHelpNotesEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val requestTimeoutMillis: Long,
) : HelpNotesEndpoint {
    override suspend fun download(): HelpNotesDownload =
        try {
            val response =
                httpClient.get("${baseUrl.trimEnd('/')}$PATH") {
                    // The this@ label is needed because, inside the timeout block,
                    // requestTimeoutMillis names the block's own setting.
                    timeout { requestTimeoutMillis = this@KtorHelpNotesEndpoint.requestTimeoutMillis }
                }
            when {
                // This check comes before isSuccess so that 5xx is reported separately: 503 gives
                // SERVER_UNAVAILABLE, while 404 gives REJECTED.
                response.status.value >= SERVER_ERROR_START -> HelpNotesDownload.Failed("SERVER_UNAVAILABLE")
                !response.status.isSuccess() -> HelpNotesDownload.Failed("REJECTED")
                else -> {
                    val limit = 1024 * 1024
                    // Read one byte past the cap so an oversized body can be detected.
                    val bytes =
                        response
                            .bodyAsChannel()
                            .readRemaining(limit + 1L)
                            .readByteArray()
                    // A body of exactly 1,048,576 bytes passes, but reading 1,048,577 bytes means
                    // the body exceeded the cap.
                    if (bytes.size > limit) {
                        HelpNotesDownload.Failed("TOO_LARGE")
                    } else {
                        HelpNotesDownload.Received(bytes)
                    }
                }
            }
        } catch (e: CancellationException) {
            // The exception is rethrown so coroutine cancellation propagates instead of becoming
            // OFFLINE.
            throw e
        } catch (e: Exception) {
            HelpNotesDownload.Failed("OFFLINE")
        }

    companion object {
        const val PATH = "/v1/help/notes"
        private const val SERVER_ERROR_START = 500
    }
}
