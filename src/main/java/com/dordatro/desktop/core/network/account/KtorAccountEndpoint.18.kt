package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountEndpoint
import kotlinx.serialization.Serializable

// This file shows part of the class KtorAccountEndpoint. This part holds the companion object
// and two serializable data transfer classes, ErrorBodyDto and MovesDto.
// Members used here, declared in other parts:
//   private val SERVER_STANDINGS: List<DeviceStanding>
internal class KtorAccountEndpoint : AccountEndpoint {

    /**
     * Both fields have defaults, so an empty error body still decodes, with code null and
     * retryable false.
     */
    @Serializable
    private data class ErrorBodyDto(val code: String? = null, val retryable: Boolean = false)

    /**
     * Only nextAllowedAt may be absent; a body missing limit, usedInWindow or windowDays fails to
     * decode.
     */
    @Serializable
    private data class MovesDto(
        val limit: Int,
        val usedInWindow: Int,
        val windowDays: Int,
        val nextAllowedAt: String? = null,
    )

    // Holds SERVER_STANDINGS, which is declared in the other parts.
    private companion object
}
