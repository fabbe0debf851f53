package com.dordatro.desktop.core.billing

/**
 * The catalog of plans. [purchasablePersonalPlans] keeps only the plans that
 * are both personal and purchasable.
 */
data class CommercialCatalog(
    val catalogVersion: Int,
    val currency: String,
    val creditsPerUsd: Long,
    val plans: List<CatalogPlan>,
) {
    /**
     * Recomputed on every read; returns an empty list when no plan is both personal and
     * purchasable.
     */
    val purchasablePersonalPlans: List<CatalogPlan>
        get() = plans.filter { it.personalScope && it.purchasable }
}
