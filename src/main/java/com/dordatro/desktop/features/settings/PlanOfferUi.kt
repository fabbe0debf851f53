package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.billing.PlanInterval
import com.dordatro.desktop.core.billing.PlanTier

/** A purchasable plan offer, with prices in minor currency units. */
data class PlanOfferUi(
    val code: String,
    val tier: PlanTier,
    val interval: PlanInterval,
    val amountMinor: Long,
    val monthlyEquivalentMinor: Long,
    val currency: String,
    val includedCreditsPerMonth: Long = 0,
)
