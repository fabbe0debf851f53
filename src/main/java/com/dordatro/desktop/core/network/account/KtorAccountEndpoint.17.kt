package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountEndpoint
import kotlinx.serialization.Serializable

class KtorAccountEndpoint : AccountEndpoint {

    private companion object

    /**
     * Only source and status must be present; absent fields decode to null or an empty list.
     */
    @Serializable
    private data class EntitlementDto(
        val source: String,
        val status: String,
        val plan: String? = null,
        val tier: String? = null,
        val interval: String? = null,
        val paidThrough: String? = null,
        val capabilities: List<String> = emptyList(),
    )
}
