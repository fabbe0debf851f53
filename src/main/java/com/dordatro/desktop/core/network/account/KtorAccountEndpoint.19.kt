package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountEndpoint
import kotlinx.serialization.Serializable

/**
 * Only code in this module can construct it.
 */
class KtorAccountEndpoint internal constructor(
) : AccountEndpoint {

    /** Outcome of initiating a purchase. */
    @Serializable
    private data class PurchaseDto(val intentId: String, val plan: String, val state: String, val handoffUrl: String? = null)

    /**
     * Like PurchaseDto but without handoffUrl; all three fields are required when decoding.
     */
    @Serializable
    private data class PendingPurchaseDto(val intentId: String, val plan: String, val state: String)
}
