package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountEndpoint
import kotlinx.serialization.Serializable

/**
 * Implements AccountEndpoint; response types stay private so the wire format stays inside this
 * class.
 */
class KtorAccountEndpoint : AccountEndpoint {

    private companion object

    // This device's standing as reported by the server, with replacement details when present.
    @Serializable private data class SelfDto(
        val standing: String,
        val replacedBy: ReplacedByDto? = null,
        val replacedAt: String? = null,
    )

}
