package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountEndpoint
import kotlinx.serialization.Serializable

class KtorAccountEndpoint : AccountEndpoint {

    @Serializable private data class TrialRequestDto(val deviceId: String)
    /**
     * startedAt and endsAt default to null, so responses omitting them still decode.
     */
    @Serializable private data class TrialDto(
        val state: String,
        val startedAt: String? = null,
        val endsAt: String? = null,
    )

    private companion object
}
