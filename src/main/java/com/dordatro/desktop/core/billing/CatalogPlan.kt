/*
 * Immutable description of one catalogue plan: its tier, interval, Long amounts and usage
 * allowance, and purchasable flag.
 */
package com.dordatro.desktop.core.billing

data class CatalogPlan(
    val code: String,
    val personalScope: Boolean,
    val tier: PlanTier,
    val interval: PlanInterval,
    val amountMinor: Long,
    val monthlyEquivalentMinor: Long,
    val perSeat: Boolean,
    val includedUsageMicroUsdPerMonth: Long,
    val purchasable: Boolean,
)
