package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountEndpoint
import kotlinx.serialization.Serializable

/**
 * Ktor-based implementation of [AccountEndpoint].
 */
class KtorAccountEndpoint : AccountEndpoint {

    /** Serializable request body for the purchase endpoint. */
    @Serializable
    private data class PurchaseRequestDto(
        val plan: String,
    )

    /** Serializable request body for the device registration endpoint. */
    @Serializable
    private data class RegisterRequestDto(
        val challengeId: String,
        val deviceId: String,
        val nonce: String,
        val clientTimestampMillis: Long,
        val signature: String,
    )
}
