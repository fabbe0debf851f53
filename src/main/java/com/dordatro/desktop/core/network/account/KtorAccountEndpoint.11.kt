package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountEndpoint
import kotlinx.serialization.Serializable

internal class KtorAccountEndpoint : AccountEndpoint {

    /**
     * Property names double as serialized keys by default, so renaming a field changes what
     * decodes.
     */
    @Serializable
    private data class CatalogPlanDto(
        val code: String,
        val scope: String,
        val tier: String,
        val interval: String,
        val amountMinor: Long,
        val monthlyEquivalentMinor: Long,
        val perSeat: Boolean,
        val includedUsageMicroUsdPerMonth: Long,
        val purchasable: Boolean,
    )

    private companion object
}
