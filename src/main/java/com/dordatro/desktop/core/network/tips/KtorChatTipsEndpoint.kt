/*
 * Downloads a chat tips payload over HTTP with a per-request timeout and a size cap. Any
 * non-success status, oversized body or non-cancellation exception becomes null, so callers get
 * either usable bytes or nothing.
 */
package com.dordatro.desktop.core.network.tips

import com.dordatro.desktop.core.product.ChatTipsEndpoint
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.utils.io.readRemaining
import java.util.concurrent.CancellationException
import kotlinx.io.readByteArray

internal class KtorChatTipsEndpoint(
    private val httpClient: HttpClient,
    private val url: String,
    private val requestTimeoutMillis: Long,
    private val maxBytes: Int,
) : ChatTipsEndpoint {
    override suspend fun download(): ByteArray? {
        return try {
            val response =
                httpClient.get(url) {
                    timeout { requestTimeoutMillis = this@KtorChatTipsEndpoint.requestTimeoutMillis }
                }
            if (!response.status.isSuccess()) return null
            // Read one byte past the limit so oversized bodies can be detected and rejected.
            val data = response.bodyAsChannel().readRemaining(maxBytes + 1L).readByteArray()
            // With maxBytes 100, reading 101 bytes means the body was larger, so it is rejected
            // rather than truncated.
            if (data.size > maxBytes) {
                null
            } else {
                data
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            null
        }
    }
}
