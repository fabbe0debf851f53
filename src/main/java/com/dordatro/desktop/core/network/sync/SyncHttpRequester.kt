/*
 * Runs a caller-supplied HTTP request and turns the outcome into either a response body or a
 * SyncException. Both methods follow one path: an exception from the request becomes
 * NETWORK_UNAVAILABLE, and a 2xx status returns the body. Any other status is classified from a
 * JSON error body through SyncErrorCode.fromWire, falls back to the status code, and is then
 * logged and thrown. execute yields text and logs the status; executeBytes yields raw bytes.
 */
package com.dordatro.desktop.core.network.sync

import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.logging.Logger

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

import kotlinx.serialization.json.Json

internal class SyncHttpRequester(
    private val json: Json,
    private val logger: Logger,
) {
    /**
     * Returns the body as text for a 2xx status; the body is read before the status check so one
     * read serves both the success return and error decoding.
     */
    suspend fun execute(operation: String, block: suspend () -> HttpResponse): String {
        val response = try {
            block()
        } catch (exception: Exception) {
            logger.warn("sync_request_network_failure", "operation" to operation)
            throw SyncException(SyncErrorCode.NETWORK_UNAVAILABLE, "network failure", exception)
        }
        val responseText = response.bodyAsText()
        if (response.status.isSuccess()) return responseText

        val wire = try {
            json.decodeFromString(WireErrorDto.serializer(), responseText)
        } catch (exception: Exception) {
            null
        }
        // For example, a 503 whose body is not a WireErrorDto maps to SERVER_UNAVAILABLE, while a
        // 404 with such a body maps to UNKNOWN.
        val code = when {
            wire != null -> SyncErrorCode.fromWire(wire.code)
            response.status.value >= SERVER_ERROR_START -> SyncErrorCode.SERVER_UNAVAILABLE
            else -> SyncErrorCode.UNKNOWN
        }
        logger.warn(
            "sync_request_rejected",
            "operation" to operation,
            "code" to code.name,
            "status" to response.status.value,
        )
        throw SyncException(code, "sync request rejected")
    }

    suspend fun executeBytes(operation: String, block: suspend () -> HttpResponse): ByteArray {
        val response = try {
            block()
        } catch (exception: Exception) {
            logger.warn("sync_request_network_failure", "operation" to operation)
            throw SyncException(SyncErrorCode.NETWORK_UNAVAILABLE, "network failure", exception)
        }
        if (response.status.isSuccess()) return response.bodyAsBytes()
        // An unreadable or undecodable error body falls back to the status code.
        val wire = try {
            json.decodeFromString(WireErrorDto.serializer(), response.bodyAsText())
        } catch (exception: Exception) {
            null
        }
        val code = when {
            wire != null -> SyncErrorCode.fromWire(wire.code)
            response.status.value >= SERVER_ERROR_START -> SyncErrorCode.SERVER_UNAVAILABLE
            else -> SyncErrorCode.UNKNOWN
        }
        logger.warn("sync_request_rejected", "operation" to operation, "code" to code.name)
        throw SyncException(code, "sync request rejected")
    }

    private companion object {
        /**
         * Lowest status treated as a server error when no wire code is decoded.
         */
        const val SERVER_ERROR_START = 500
    }
}
